/*
 * Binds an existing field made of a label TextView, a Spinner, a divider View and an error
 * TextView. bind finds all four by id and fails by naming the first one missing. The root stays an
 * uncast View, so any root type works.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class SpinnerFieldBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView labelText;

  /**
   * Typed as plain View, so the view at v_line may be of any class.
   */
  @NonNull
  public final View dividerView;

  @NonNull
  public final Spinner spinner;

  private SpinnerFieldBinding(@NonNull View rootView, @NonNull TextView errorText,
      @NonNull TextView labelText, @NonNull View dividerView, @NonNull Spinner spinner) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.labelText = labelText;
    this.dividerView = dividerView;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerFieldBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order error, label, line, spinner. For example, with only v_spinner
    // absent, the first three succeed and the exception names R.id.v_spinner.
    missingId: {
      id = R.id.v_error;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.v_label;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.v_line;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.v_spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // No cast is needed because the field and getRoot both use plain View for the root.
      return new SpinnerFieldBinding(rootView, errorText, labelText, dividerView, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
