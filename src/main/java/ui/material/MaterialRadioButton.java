/*
 * A radio button that applies Material theming. The constructor wraps the context in the theme
 * overlay, applies any explicit buttonTint and records the useMaterialThemeColors flag. When the
 * view attaches to a window with the flag set and no tint present, it installs a tint built from
 * the theme's activated, on-surface and surface colors. That tint is built once and cached in a
 * field.
 */
package ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialRadioButton extends AppCompatRadioButton {

  /**
   * ColorStateList takes the first row that matches, so enabled-checked comes first. Each row
   * lines up with the same index in the colors array.
   */
  private static final int[][] TINT_STATES =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
      };

  private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

  private ColorStateList themeTintList;
  private boolean useMaterialThemeColors;

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.radioButtonStyle);
  }

  public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(
        MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES),
        attrs,
        defStyleAttr);
    // Reassigns context to the overlay-wrapped one so the styled attributes resolve against the
    // Material theme overlay.
    context = getContext();

    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context,
            attrs,
            R.styleable.MaterialRadioButton,
            defStyleAttr,
            DEF_STYLE_RES);
    if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(
          this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialRadioButton_buttonTint));
    }
    useMaterialThemeColors =
        a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    if (themeTintList != null) {
      return themeTintList;
    }
    int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
    int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
    int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

    int states[][] = TINT_STATES;
    int[] colors = new int[states.length];
    // Each color is laid over the surface color at an alpha. For example, unchecked-enabled uses
    // on-surface at 0.54, and both disabled rows use 0.38.
    colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
    colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
    colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
    colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

    themeTintList = new ColorStateList(states, colors);

    return themeTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // An explicit buttonTint set earlier takes priority, so theme colors only fill in when no tint
    // list exists.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Turning the flag off clears the tint entirely rather than restoring any earlier
      // buttonTint.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }
}
