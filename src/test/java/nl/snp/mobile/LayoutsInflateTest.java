package nl.snp.mobile;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Inflates every layout of src/main/res under the app theme, with the app (RWApp) and the manifest's providers started as a
 * device starts them (the Facebook SDK, whose log-in button a layout names, starts in its provider), in a FragmentActivity
 * (for the child fragments). Any failure fails the test.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            for (String authority : p.authority.split(";")) {
                ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority);
                if (client != null) client.close();
            }
        }
        // Created, not started: a fragment a layout names stays created while the layout inflates, as in an activity's onCreate.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().visible().get();
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.AppTheme);
        LayoutInflater inflater = activity.getLayoutInflater().cloneInContext(context);
        Set<String> own = new HashSet<>();
        for (File f : new File("src/main/res/layout").listFiles()) own.add(f.getName().replace(".xml", ""));
        List<String> failed = new ArrayList<>();
        int inflated = 0;
        // Attached to the window, as an activity's content is (a <merge> layout's views are on screen while it inflates).
        FrameLayout parent = new FrameLayout(context);
        activity.setContentView(parent);
        for (Field f : R.layout.class.getFields()) {
            if (!own.contains(f.getName())) continue;
            try {
                parent.removeAllViews();
                inflater.inflate(f.getInt(null), parent, true);
                inflated++;
            } catch (RuntimeException | LinkageError e) {
                failed.add(f.getName() + ": " + e);
            }
        }
        System.out.println("layouts inflated: " + inflated);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
