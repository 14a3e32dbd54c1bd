package nl.snp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import app.ui.binding.DisclosureBinding;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J23/J34 layouts: the route page's bottom sheet sits in a CoordinatorLayout (BottomSheetBehavior.from
 * needs it), and the disclosure row binds its icon, title and subtitle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrouteShowLayoutTest {
    private LayoutInflater inflater() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.AppTheme);
        return activity.getLayoutInflater().cloneInContext(context);
    }

    @Test
    public void bottomSheetHasBehavior() {
        LayoutInflater inflater = inflater();
        View root = inflater.inflate(R.layout.activity_troute_show, new FrameLayout(inflater.getContext()), false);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(root.findViewById(R.id.bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
    }

    @Test
    public void disclosureRowBinds() {
        LayoutInflater inflater = inflater();
        DisclosureBinding binding = DisclosureBinding.inflate(inflater, null, false);
        binding.subtitle.setText("12 m gain");
        assertNotNull(binding.icon);
        assertEquals("12 m gain", binding.subtitle.getText().toString());
    }
}
