package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlayUtil {

    /**
     * Order matters: index 0 is android:theme and index 1 the app theme, read by position below.
     */
    private static final int[] THEME_ATTRS =
            new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_OVERLAY_ATTRS =
            new int[]{R.attr.materialThemeOverlay};

    /**
     * @return The theme attribute id as specified in the given attrs, or 0 if
     * one was not specified in the attribute set.
     */
    private static int getThemeAttrResourceId(
            Context context, AttributeSet attrs) {
        // No default style is passed, so only the attribute set and current theme supply these.
        TypedArray array = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int androidTheme = array.getResourceId(0, 0);
        int appTheme = array.getResourceId(1, 0);
        array.recycle();
        // When both are set, android:theme wins over the app theme.
        return androidTheme == 0 ? appTheme : androidTheme;
    }

    /**
     * @return The material overlay attribute id as specified in the given
     * attrs, or 0 if one was not specified in the attribute set.
     */
    private static int getMaterialOverlayResourceId(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike the theme attributes, the overlay may also come from the default style attribute
        // or resource.
        TypedArray array =
                context.obtainStyledAttributes(attrs, MATERIAL_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int materialOverlay = array.getResourceId(/*index=*/0, /*defaultValue=*/0);
        array.recycle();
        return materialOverlay;
    }

    /**
     * Wraps the context in the material theme overlay from {@code attrs}, if one is set and not
     * already applied, and applies the {@code app:theme} attribute on top of it.
     *
     * @param originalContext the context backed by the original theme.
     * @param attrs the attributeset to check.
     * @param defStyleAttr the default style attribute.
     * @param defStyleRes the default style resource.
     * @return the context backed by the original theme if no overlay is needed.
     */
    public static Context applyThemeOverlay(
            Context originalContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int themeOverlayResourceId =
                getMaterialOverlayResourceId(originalContext, attrs, defStyleAttr, defStyleRes);
        // Stops a second wrap with the same overlay, for example when a view passes on an already
        // wrapped context.
        boolean originalContextIsOverlayed =
                originalContext instanceof ContextThemeWrapper
                        && ((ContextThemeWrapper) originalContext).getThemeResId() == themeOverlayResourceId;
        // Zero means no overlay was found anywhere.
        if (themeOverlayResourceId != 0 && !originalContextIsOverlayed) {
            // Wrap the original context with the overlay theme.
            Context context = new ContextThemeWrapper(originalContext, themeOverlayResourceId);
            // Apply the theme from the <View>'s `app:theme` over the top of our theme, if it exists.
            int appThemeResourceId = getThemeAttrResourceId(originalContext, attrs);
            if (appThemeResourceId != 0) {
                // force true makes the view's theme values replace those the overlay already set.
                context.getTheme().applyStyle(appThemeResourceId, /*force=*/ true);
            }
            return context;
        } else {
            // Else this view doesn't apply a theme overlay (any more).
            return originalContext;
        }
    }
}
