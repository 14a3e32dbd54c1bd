/*
 * Binds the password reset form: two text fields and the button that submits them. Both inflate
 * overloads end in bind, after optionally adding the new root to parent. bind checks
 * reset_password, reset_password_conf and reset_button in that order. A binding exists only when
 * all three are found, so its fields never hold null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.reset_password: the new password, its confirmation and the reset button.
 */
public final class ResetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The first password field. Nothing in this class compares it with resetPasswordConf, so any
   * matching check belongs to the caller.
   */
  @NonNull
  public final EditText resetPassword;

  @NonNull
  public final EditText resetPasswordConf;

  @NonNull
  public final Button resetButton;

  private ResetPasswordBinding(@NonNull LinearLayout rootView, @NonNull EditText resetPassword, @NonNull EditText resetPasswordConf, @NonNull Button resetButton) {
    this.rootView = rootView;
    this.resetPassword = resetPassword;
    this.resetPasswordConf = resetPasswordConf;
    this.resetButton = resetButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the returned root is not
    // yet in any hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResetPasswordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.reset_password, parent, false);
    // Attaching happens only after inflation, and it needs parent to be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResetPasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.reset_password;
      EditText resetPassword = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (resetPassword == null) {
        break missingId;
      }

      // Checked only after reset_password was found, so a layout missing both fields reports
      // reset_password.
      id = R.id.reset_password_conf;
      EditText resetPasswordConf = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordConf == null) {
        break missingId;
      }

      id = R.id.reset_button;
      Button resetButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      // The cast ties this binding to a LinearLayout root.
      return new ResetPasswordBinding((LinearLayout) rootView, resetPassword, resetPasswordConf, resetButton);
    }
    // For example, a layout lacking reset_button throws with a message ending in id/reset_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
