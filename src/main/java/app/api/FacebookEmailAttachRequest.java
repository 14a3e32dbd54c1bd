package app.api;

import app.jobs.net.ParsedRequest;

public class FacebookEmailAttachRequest extends ParsedRequest {
    /**
     * Token sent as access_token; this class adds no response field handling.
     */
    public FacebookEmailAttachRequest(String facebookToken) {
        putParam("access_token", facebookToken);
    }

    @Override
    protected String getPath() {
        return "/fb_email_attach.json";
    }
}
