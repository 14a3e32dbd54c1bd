/*
 * Binds the three buttons of an already inflated view. It has no inflate method, so callers pass a
 * view they built. bind looks up sign_in, create_account and go_back in that order. It either
 * returns a binding with all three or throws an error naming the first id it could not find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The sign-in, create-account and back buttons of the logged-out screen; bound to an inflated view.
 */
public final class AuthButtonsBinding implements ViewBinding {
  /**
   * The root is kept as a plain View without a cast, so any view type works as the root.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button signIn;

  @NonNull
  public final Button createAccount;

  @NonNull
  public final Button goBack;

  private AuthButtonsBinding(@NonNull View rootView, @NonNull Button signIn, @NonNull Button createAccount, @NonNull Button goBack) {
    this.rootView = rootView;
    this.signIn = signIn;
    this.createAccount = createAccount;
    this.goBack = goBack;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthButtonsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById is generic here, so no explicit cast appears. The result takes the
      // Button type of the variable it is assigned to.
      id = R.id.sign_in;
      Button signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.create_account;
      Button createAccount = ViewBindings.findChildViewById(rootView, id);
      if (createAccount == null) {
        break missingId;
      }

      id = R.id.go_back;
      Button goBack = ViewBindings.findChildViewById(rootView, id);
      if (goBack == null) {
        break missingId;
      }

      return new AuthButtonsBinding(rootView, signIn, createAccount, goBack);
    }
    // Reached only through a break, when id still holds the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
