/*
 * Sends an email address to the forgot-password endpoint as an added request parameter.
 */
package app.api;

import app.jobs.net.ParamsRequest;

public class ForgotPasswordRequest extends ParamsRequest {
    public ForgotPasswordRequest(String email) {
        addParam("email", email);
    }

    @Override
    protected String getPath() {
        return "/forgot_password.json";
    }
}
