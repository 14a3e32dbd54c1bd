/*
 * Binds a dialog's title text and confirm button to a view the caller already inflated. bind looks
 * up the title first and then the confirm button. It returns a binding holding both, or throws a
 * NullPointerException naming the first id it could not find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * A dialog's title and its confirm button; bound to an inflated view.
 */
public final class ConfirmDialogBinding implements ViewBinding {
  /**
   * The root is stored without a cast, so any root view type is accepted.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button confirm;

  private ConfirmDialogBinding(@NonNull View rootView, @NonNull TextView title, @NonNull Button confirm) {
    this.rootView = rootView;
    this.title = title;
    this.confirm = confirm;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfirmDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.title;
      // The generic lookup takes its type from the variable, here TextView.
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.confirm;
      Button confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded.
      return new ConfirmDialogBinding(rootView, title, confirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
