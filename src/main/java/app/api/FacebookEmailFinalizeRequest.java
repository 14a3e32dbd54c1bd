/*
 * Sends a key to the email-finalize endpoint and reads the JSON reply field by field, keeping the
 * returned auth token for getAuthToken.
 */
package app.api;

import com.google.gson.stream.JsonReader;

import app.jobs.net.ParamsRequest;

import java.io.IOException;

public class FacebookEmailFinalizeRequest extends ParamsRequest {
    private String authToken;

    public FacebookEmailFinalizeRequest(String key) {
        putParam("key", key);
    }

    @Override
    protected String getPath() {
        return "/fb_email_finalize.json";
    }

    @Override
    protected boolean parseField(String fieldName, JsonReader reader) throws IOException {
        switch (fieldName) {
            case "error":
                error = reader.nextString();
                break;
            case "auth_token":
                authToken = reader.nextString();
                break;
            // The nested user object is consumed through the inherited parseObject rather than
            // stored here.
            case "user":
                parseObject(reader);
                break;
            // Returning false tells the caller this field was not handled here.
            default:
                return false;
        }
        return true;
    }

    /**
     * Null until a reply containing an auth_token field has been parsed.
     */
    public String getAuthToken() {
        return authToken;
    }

}
