/*
 * Logs in or creates an account from a Facebook access token, sending the token together with the
 * device's default time zone ID. The reply is parsed field by field into an auth token and a
 * numeric exists code, and isAccountExisting reads that code afterwards.
 */
package app.api;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;

import app.jobs.net.ParamsRequest;

import java.io.IOException;
import java.util.TimeZone;

public class FacebookLoginRequest extends ParamsRequest {
    private String authToken;
    /**
     * Stays 0 unless the reply has an exists field; only the value 2 makes isAccountExisting
     * return true.
     */
    private int existsCode = 0;

    public String accessToken;

    public FacebookLoginRequest(String facebookUserId, String accessToken) {
        this.accessToken = accessToken;

        putParam("access_token", accessToken);
        // The zone ID is read from the default TimeZone when the request object is constructed,
        // not when it is sent.
        putParam("user[time_zone]", TimeZone.getDefault().getID());
    }

    @Override
    protected String getPath() {
        return "/create_from_facebook_app.json";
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
            case "user":
                parseObject(reader);
                break;
            case "exists":
                existsCode = reader.nextInt();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void configureRequest(Request.Builder builder) {
        super.configureRequest(builder);

        // send an empty auth token header
        builder.addHeader("x-rwgps-auth-token", "");
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isAccountExisting() {
        return 2 == existsCode;
    }
}
