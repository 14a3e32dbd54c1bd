/*
 * Binds the change-password layout's two text fields. The inflate methods build the layout and
 * pass its root to bind. bind looks up password and then password_confirmation, and returns a
 * binding only when both exist. If one is missing, it throws a NullPointerException naming that
 * id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.change_password: the new password and its confirmation. The
 * container is the root itself.
 */
public final class ChangePasswordBinding implements ViewBinding {
  /**
   * The inflated root, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final EditText password;

  @NonNull
  public final EditText passwordConfirmation;

  /**
   * No container argument is taken, because container is set from the root itself.
   */
  private ChangePasswordBinding(@NonNull LinearLayout rootView, @NonNull EditText password,
      @NonNull EditText passwordConfirmation) {
    this.rootView = rootView;
    // container and rootView point to the same LinearLayout, so changes made through either field
    // affect one view.
    this.container = rootView;
    this.password = password;
    this.passwordConfirmation = passwordConfirmation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates the layout unattached and with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so that the returned view is the inflated root and not the parent.
    View root = inflater.inflate(R.layout.change_password, parent, false);
    // Passing true with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangePasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.password;
      EditText password = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      // This lookup is reached only when password was found. If both fields are missing, the error
      // names password.
      id = R.id.password_confirmation;
      EditText passwordConfirmation = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (passwordConfirmation == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ChangePasswordBinding((LinearLayout) rootView, password, passwordConfirmation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
