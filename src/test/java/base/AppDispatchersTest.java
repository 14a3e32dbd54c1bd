package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import providers.Authorities;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppDispatchers.class)
public class AppDispatchersTest {
    @Test
    public void offlineModeSwitchesAndGoingOnlineClearsIt() {
        AppDispatchers app = AppDispatchers.getInstance();
        assertFalse(app.isOffline());
        app.setOffline(true);
        assertTrue(app.isOffline());
        app.onGoOnline();
        assertFalse(app.isOffline());
    }

    @Test
    public void localIntentsStayInTheAppAndAuthoritiesFollowThePackage() {
        AppDispatchers app = AppDispatchers.getInstance();
        Intent intent = app.createIntent(Uri.parse("rwgps://app/users/1"), Intent.ACTION_VIEW);
        assertEquals(app.getPackageName(), intent.getPackage());

        Authorities.init(app);
        assertEquals("com.evdetor.mobile.routes", Authorities.AUTHORITY);
        assertEquals("content://com.evdetor.mobile.routes/routes", Authorities.TROUTE_CONTENT_URI.toString());
        assertSame(app, AppDispatchers.getInstance());
    }
}
