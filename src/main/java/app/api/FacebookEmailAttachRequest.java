/*
 * Builds a parameter request that sends a Facebook access token to the email-attach endpoint path.
 */
package app.api;

import app.jobs.net.ParamsRequest;

public class FacebookEmailAttachRequest extends ParamsRequest {
    public FacebookEmailAttachRequest(String facebookToken) {
        putParam("access_token", facebookToken);
    }

    @Override
    protected String getPath() {
        return "/fb_email_attach.json";
    }
}
