package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import api.PasswordLoginRequest;
import api.TrouteSyncRecord;
import app.main.RWAppHelper;
import app.resources2.AppUtils;
import app.resources2.ResourceIds;
import appserver.AppServer;
import com.evdetor.mobile.lib.jobs.net.HttpClients;
import com.evdetor.mobile.lib.jobs.net.account.DeleteAccountRequest;
import com.evdetor.mobile.lib.model.Account;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sign-up, log-in, password reset and account deletion through the app's own requests, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RWAppHelper.class)
public class AccountRequestsTest {
    private final AppServer server = new AppServer();

    @Before
    public void pointAppAtServer() throws Exception {
        String base = server.start();
        Context ctx = RWAppHelper.getInstance();
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom");
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static void signUp(String email, String password) {
        CreateAccountRequest create = new CreateAccountRequest("Ann", password, email, true);
        create.doWork();
        assertNull(create.getError());
        assertNotNull(create.getAuthToken());
        AuthTokenRequest token = new AuthTokenRequest(create.getAuthToken());
        token.doWork();
        assertNull(token.getError());
    }

    private static PasswordLoginRequest logIn(String email, String password) {
        PasswordLoginRequest login = new PasswordLoginRequest(email, password);
        login.doWork();
        return login;
    }

    /** J10: a new account, taken up through its auth token; a taken e-mail is refused. */
    @Test
    public void createAccount() {
        signUp("ann@example.org", "secret12");
        assertTrue(Account.get().getHasAccount());
        assertEquals("ann@example.org", Account.get().getEmail());

        CreateAccountRequest again = new CreateAccountRequest("Bob", "secret12", "ann@example.org", false);
        again.doWork();
        assertNotNull(again.getError());
        assertNull(again.getAuthToken());
    }

    /** J09: the right password logs in and stores the account; a wrong one is refused. */
    @Test
    public void logInWithPassword() {
        signUp("ann@example.org", "secret12");
        Account.Companion.clearAuth();
        assertFalse(Account.get().getHasAccount());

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
        signUp("ann@example.org", "secret12");
        Account.Companion.clearAuth();

        ForgotPasswordRequest forgot = new ForgotPasswordRequest("ann@example.org");
        forgot.doWork();
        assertNull(forgot.getError());
        JsonObject mail = server.store().list("mails").get(0);
        String token = mail.get("reset_token").getAsString();

        TrouteSyncRecord reset = new TrouteSyncRecord("newsecret1", token);
        reset.doWork();
        assertNull(reset.getError());

        assertEquals(401, logIn("ann@example.org", "secret12").getResponseCode());
        assertFalse(Account.get().getHasAccount());
        assertNull(logIn("ann@example.org", "newsecret1").getError());
        assertTrue(Account.get().getHasAccount());

        TrouteSyncRecord again = new TrouteSyncRecord("another12", token);
        again.doWork();
        assertNotNull(again.getError());
    }

    /** J14: the signed-in account is deleted; it can no longer log in. */
    @Test
    public void deleteAccount() {
        signUp("ann@example.org", "secret12");

        DeleteAccountRequest delete = new DeleteAccountRequest("no longer riding");
        delete.doWork();
        assertNull(delete.getError());

        Account.Companion.clearAuth();
        assertEquals(401, logIn("ann@example.org", "secret12").getResponseCode());
        assertFalse(Account.get().getHasAccount());
    }
}
