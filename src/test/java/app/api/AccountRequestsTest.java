/*
 * Exercises sign-up, password log-in and password reset through the app's request classes, against
 * the test server that ServerRule starts before each case and stops after it. Each request runs
 * synchronously through doWork. Each case then reads the request's error, response code or token
 * and checks the shared Account singleton for a signed-in user. The server's store is also used
 * directly, to create users without the app and to read the mail a reset request produces.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import api.PasswordLoginRequest;
import api.ResetPasswordRequest;
import com.evdetor.mobile.lib.model.Account;
import com.google.gson.JsonObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-up, log-in and password reset through the app's own requests, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {
    @Rule public final ServerRule rule = new ServerRule();

    /**
     * Runs a password log-in at once and returns the request, so the caller can check either its
     * error or its HTTP response code.
     */
    private static PasswordLoginRequest logIn(String email, String password) {
        PasswordLoginRequest login = new PasswordLoginRequest(email, password);
        login.doWork();
        return login;
    }

    /** J10: a new account, taken up through its auth token; a taken e-mail is refused. */
    @Test
    public void createAccount() {
        CreateAccountRequest create = new CreateAccountRequest("Ann", "secret12", "ann@example.org", true);
        create.doWork();
        assertNull(create.getError());
        assertNotNull(create.getAuthToken());
        // The token from sign-up is redeemed through a separate request, and the Account checks
        // below come after that step succeeds.
        AuthTokenRequest token = new AuthTokenRequest(create.getAuthToken());
        token.doWork();
        assertNull(token.getError());
        assertTrue(Account.get().getHasAccount());
        assertEquals("ann@example.org", Account.get().getEmail());

        // Same e-mail with a different name: the duplicate must fail and hand back no token.
        CreateAccountRequest again = new CreateAccountRequest("Bob", "secret12", "ann@example.org", false);
        again.doWork();
        assertNotNull(again.getError());
        assertNull(again.getAuthToken());
    }

    /** J09: the right password logs in and stores the account; a wrong one is refused. */
    @Test
    public void logInWithPassword() {
        // A user created in the store bypasses the app, so the app still has no account until a
        // log-in succeeds.
        rule.getServer().store().signUp("ann@example.org", "secret12", "Ann");
        assertFalse(Account.get().getHasAccount());

        // A wrong password must give 401 and leave the app signed out.
        PasswordLoginRequest wrong = logIn("ann@example.org", "wrong-one");
        assertEquals(401, wrong.getResponseCode());
        assertFalse(Account.get().getHasAccount());

        PasswordLoginRequest login = logIn("ann@example.org", "secret12");
        assertNull(login.getError());
        assertTrue(Account.get().getHasAccount());
        assertEquals("ann@example.org", Account.get().getEmail());
    }

    /** J11: the reset mail's token sets a new password; the old one stops working and the token is spent. */
    @Test
    public void resetForgottenPassword() {
        rule.getServer().store().signUp("ann@example.org", "secret12", "Ann");

        ForgotPasswordRequest forgot = new ForgotPasswordRequest("ann@example.org");
        forgot.doWork();
        assertNull(forgot.getError());
        // The reset token is read from the first mail the server recorded, as a user would take it
        // from the reset e-mail.
        JsonObject mail = rule.getServer().store().list("mails").get(0);
        String token = mail.get("reset_token").getAsString();

        ResetPasswordRequest reset = new ResetPasswordRequest("newsecret1", token);
        reset.doWork();
        assertNull(reset.getError());

        // After the reset the old password gets 401 and leaves no account, while the new one signs
        // in.
        assertEquals(401, logIn("ann@example.org", "secret12").getResponseCode());
        assertFalse(Account.get().getHasAccount());
        assertNull(logIn("ann@example.org", "newsecret1").getError());
        assertTrue(Account.get().getHasAccount());

        // Reusing the spent token must fail, so each reset token works only once.
        ResetPasswordRequest again = new ResetPasswordRequest("another12", token);
        again.doWork();
        assertNotNull(again.getError());
    }
}
