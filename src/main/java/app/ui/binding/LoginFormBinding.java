/*
 * Gathers the fourteen views of a form behind one FrameLayout-rooted holder. These include email,
 * password and nickname EditTexts, an opt-in Switch, several TextViews, two ImageButtons, a
 * LoginButton and two LinearLayout containers. bind resolves every view by id in a fixed sequence.
 * Each step either stores a non-null reference or aborts the whole bind, so a caller never sees a
 * binding with some fields unset. There is no inflate here, so the layout must be inflated
 * elsewhere and its root passed to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.login.widget.LoginButton;

import nl.snp.mobile.R;

public final class LoginFormBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final TextView cancelText;

  @NonNull
  public final EditText emailEdit;

  @NonNull
  public final Switch emailOptInSwitch;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ImageButton facebookButton;

  @NonNull
  public final ImageButton googleButton;

  /**
   * Typed as LoginButton rather than ImageButton, so callers reach that widget's own API through
   * this field. It is found by the same id lookup as the other views.
   */
  @NonNull
  public final LoginButton hiddenFacebookButton;

  @NonNull
  public final EditText nicknameEdit;

  @NonNull
  public final LinearLayout nicknameSection;

  @NonNull
  public final LinearLayout optInContainer;

  @NonNull
  public final TextView otherAuthText;

  @NonNull
  public final EditText passwordEdit;

  @NonNull
  public final TextView resetPasswordText;

  /**
   * Takes the fourteen views in the same order bind resolves them. Because the constructor is
   * private, bind is the only way to create an instance.
   */
  private LoginFormBinding(@NonNull FrameLayout rootView, @NonNull Button primaryButton,
      @NonNull TextView cancelText, @NonNull EditText emailEdit,
      @NonNull Switch emailOptInSwitch, @NonNull TextView errorText,
      @NonNull ImageButton facebookButton, @NonNull ImageButton googleButton,
      @NonNull LoginButton hiddenFacebookButton, @NonNull EditText nicknameEdit,
      @NonNull LinearLayout nicknameSection, @NonNull LinearLayout optInContainer,
      @NonNull TextView otherAuthText, @NonNull EditText passwordEdit,
      @NonNull TextView resetPasswordText) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.cancelText = cancelText;
    this.emailEdit = emailEdit;
    this.emailOptInSwitch = emailOptInSwitch;
    this.errorText = errorText;
    this.facebookButton = facebookButton;
    this.googleButton = googleButton;
    this.hiddenFacebookButton = hiddenFacebookButton;
    this.nicknameEdit = nicknameEdit;
    this.nicknameSection = nicknameSection;
    this.optInContainer = optInContainer;
    this.otherAuthText = otherAuthText;
    this.passwordEdit = passwordEdit;
    this.resetPasswordText = resetPasswordText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginFormBinding bind(@NonNull View rootView) {
    int id;
    // All fourteen lookups follow one pattern: set id, search, break on null. Setting id before
    // each search is what lets the exception below name the right view. For example, if only
    // v_password_edit is absent, the thirteenth lookup breaks with id holding
    // R.id.v_password_edit.
    missingId: {
      id = R.id.v_button;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.v_cancel;
      TextView cancelText = ViewBindings.findChildViewById(rootView, id);
      if (cancelText == null) {
        break missingId;
      }

      id = R.id.v_email_edit;
      EditText emailEdit = ViewBindings.findChildViewById(rootView, id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.v_email_opt_in;
      Switch emailOptInSwitch = ViewBindings.findChildViewById(rootView, id);
      if (emailOptInSwitch == null) {
        break missingId;
      }

      // SpinnerFieldBinding also looks up R.id.v_error. Each search covers only views under the
      // rootView passed in, so each binding finds the error text of its own layout.
      id = R.id.v_error;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.v_facebook_button;
      ImageButton facebookButton = ViewBindings.findChildViewById(rootView, id);
      if (facebookButton == null) {
        break missingId;
      }

      id = R.id.v_google_button;
      ImageButton googleButton = ViewBindings.findChildViewById(rootView, id);
      if (googleButton == null) {
        break missingId;
      }

      id = R.id.v_hidden_facebook_button;
      LoginButton hiddenFacebookButton = ViewBindings.findChildViewById(rootView, id);
      if (hiddenFacebookButton == null) {
        break missingId;
      }

      id = R.id.v_nickname_edit;
      EditText nicknameEdit = ViewBindings.findChildViewById(rootView, id);
      if (nicknameEdit == null) {
        break missingId;
      }

      id = R.id.v_nickname_section;
      LinearLayout nicknameSection = ViewBindings.findChildViewById(rootView, id);
      if (nicknameSection == null) {
        break missingId;
      }

      id = R.id.v_opt_in_container;
      LinearLayout optInContainer = ViewBindings.findChildViewById(rootView, id);
      if (optInContainer == null) {
        break missingId;
      }

      id = R.id.v_other_auth;
      TextView otherAuthText = ViewBindings.findChildViewById(rootView, id);
      if (otherAuthText == null) {
        break missingId;
      }

      id = R.id.v_password_edit;
      EditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.v_reset_password;
      TextView resetPasswordText = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordText == null) {
        break missingId;
      }

      // Reached only when all fourteen references are non-null. The cast throws ClassCastException
      // if the root is not a FrameLayout.
      return new LoginFormBinding((FrameLayout) rootView, primaryButton, cancelText, emailEdit,
          emailOptInSwitch, errorText, facebookButton, googleButton, hiddenFacebookButton,
          nicknameEdit, nicknameSection, optInContainer, otherAuthText, passwordEdit,
          resetPasswordText);
    }
    // The resource name, in package:type/entry form, is appended to a fixed prefix and thrown as a
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
