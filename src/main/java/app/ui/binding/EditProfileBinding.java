/*
 * Binds activity_edit_profile, whose root is a FrameLayout, to fifteen typed child views. These
 * are six FormFieldView inputs, text, label and holder views for the password and subscription
 * rows, a photo ImageView with its holder, and an upgrade text view. inflate builds the tree and
 * passes it to bind. bind resolves each id in turn and either returns a fully populated binding or
 * throws naming the first missing id. The private constructor is called only from bind after every
 * lookup, so no field of a built instance is null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdetor.mobile.views.FormFieldView;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class EditProfileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Six fields share the FormFieldView type; findChildViewById casts without checking, so a layout
   * element of another class under any of these ids fails with ClassCastException inside bind, not
   * with the missing-view message.
   */
  @NonNull
  public final FormFieldView description;

  @NonNull
  public final FormFieldView displayName;

  @NonNull
  public final FormFieldView email;

  @NonNull
  public final FormFieldView firstName;

  @NonNull
  public final FormFieldView interests;

  @NonNull
  public final FormFieldView lastName;

  /**
   * password is a TextView, unlike the FormFieldView fields above, so the element under this id
   * must be a TextView or a subclass of it for bind to succeed.
   */
  @NonNull
  public final TextView password;

  @NonNull
  public final RelativeLayout passwordHolder;

  @NonNull
  public final TextView passwordLabel;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final LinearLayout photoHolder;

  @NonNull
  public final TextView subscription;

  @NonNull
  public final RelativeLayout subscriptionHolder;

  @NonNull
  public final TextView subscriptionLabel;

  @NonNull
  public final TextView upgrade;

  private EditProfileBinding(@NonNull FrameLayout rootView, @NonNull FormFieldView description,
      @NonNull FormFieldView displayName, @NonNull FormFieldView email,
      @NonNull FormFieldView firstName, @NonNull FormFieldView interests,
      @NonNull FormFieldView lastName, @NonNull TextView password,
      @NonNull RelativeLayout passwordHolder, @NonNull TextView passwordLabel,
      @NonNull ImageView photo, @NonNull LinearLayout photoHolder, @NonNull TextView subscription,
      @NonNull RelativeLayout subscriptionHolder, @NonNull TextView subscriptionLabel,
      @NonNull TextView upgrade) {
    this.rootView = rootView;
    this.description = description;
    this.displayName = displayName;
    this.email = email;
    this.firstName = firstName;
    this.interests = interests;
    this.lastName = lastName;
    this.password = password;
    this.passwordHolder = passwordHolder;
    this.passwordLabel = passwordLabel;
    this.photo = photo;
    this.photoHolder = photoHolder;
    this.subscription = subscription;
    this.subscriptionHolder = subscriptionHolder;
    this.subscriptionLabel = subscriptionLabel;
    this.upgrade = upgrade;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment; the root then lacks layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the inflated FrameLayout root;
    // the parent only supplies layout params, and attaching is done below.
    View root = inflater.inflate(R.layout.activity_edit_profile, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditProfileBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress so the code after the labeled block can name the
    // missing view.
    int id;
    missingId: {
      // Order matters only for error reporting: if description and email are both absent, the
      // message names description because it is checked first.
      id = R.id.description;
      FormFieldView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.displayName;
      FormFieldView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.email;
      FormFieldView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.firstName;
      FormFieldView firstName = ViewBindings.findChildViewById(rootView, id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.interests;
      FormFieldView interests = ViewBindings.findChildViewById(rootView, id);
      if (interests == null) {
        break missingId;
      }

      id = R.id.lastName;
      FormFieldView lastName = ViewBindings.findChildViewById(rootView, id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.password;
      TextView password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordHolder;
      RelativeLayout passwordHolder = ViewBindings.findChildViewById(rootView, id);
      if (passwordHolder == null) {
        break missingId;
      }

      id = R.id.passwordLabel;
      TextView passwordLabel = ViewBindings.findChildViewById(rootView, id);
      if (passwordLabel == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.photoHolder;
      LinearLayout photoHolder = ViewBindings.findChildViewById(rootView, id);
      if (photoHolder == null) {
        break missingId;
      }

      id = R.id.subscription;
      TextView subscription = ViewBindings.findChildViewById(rootView, id);
      if (subscription == null) {
        break missingId;
      }

      id = R.id.subscriptionHolder;
      RelativeLayout subscriptionHolder = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionHolder == null) {
        break missingId;
      }

      id = R.id.subscriptionLabel;
      TextView subscriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionLabel == null) {
        break missingId;
      }

      id = R.id.upgrade;
      TextView upgrade = ViewBindings.findChildViewById(rootView, id);
      if (upgrade == null) {
        break missingId;
      }

      // The cast requires the bound root to be a FrameLayout; any other root type throws
      // ClassCastException here, after all children were found.
      return new EditProfileBinding((FrameLayout) rootView, description, displayName, email,
          firstName, interests, lastName, password, passwordHolder, passwordLabel, photo,
          photoHolder, subscription, subscriptionHolder, subscriptionLabel, upgrade);
    }
    // Converts the numeric id into its full resource name, such as one ending in id/upgrade, for
    // the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
