/*
 * Binds the account screen layout to typed fields: seventeen child views plus the FrameLayout
 * root, which comes from activity_delete_account or from a view handed in. inflate creates the
 * view tree and passes it to bind. bind finds each child by id in a fixed order and either builds
 * the object or throws on the first id it cannot find. Because the constructor is private and runs
 * only after every lookup succeeded, no field of a built instance is null, and the final fields
 * never point at a different view later.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DeleteAccountBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, reached through getRoot; bind casts the passed view to
   * FrameLayout, so a root of any other type fails with a ClassCastException after all lookups
   * succeed.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout delete;

  @NonNull
  public final TextView deleteText;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LinearLayout giveFeedback;

  @NonNull
  public final TextView giveFeedbackTitle;

  @NonNull
  public final FrameLayout itunesSubscription;

  @NonNull
  public final LinearLayout logOut;

  @NonNull
  public final FrameLayout manageSubscription;

  @NonNull
  public final LinearLayout mergeAccounts;

  @NonNull
  public final LinearLayout readyToDelete;

  /**
   * This is the AppCompat Toolbar class, not the platform one; findChildViewById casts without
   * checking, so a view of another class under the toolbar id fails with ClassCastException during
   * bind rather than with the missing-view message.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Found under the id user_current_subscription; this field and the other snake_case ids
   * (user_member_since, user_next_billing) map to camelCase field names, so search the layout by
   * the id, not the field name.
   */
  @NonNull
  public final TextView userCurrentSubscription;

  @NonNull
  public final TextView userEmail;

  @NonNull
  public final TextView userMemberSince;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userNextBilling;

  @NonNull
  public final ImageView userProfilePhoto;

  private DeleteAccountBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout delete,
      @NonNull TextView deleteText, @NonNull FrameLayout fragmentContainer,
      @NonNull LinearLayout giveFeedback, @NonNull TextView giveFeedbackTitle,
      @NonNull FrameLayout itunesSubscription, @NonNull LinearLayout logOut,
      @NonNull FrameLayout manageSubscription, @NonNull LinearLayout mergeAccounts,
      @NonNull LinearLayout readyToDelete, @NonNull Toolbar toolbar,
      @NonNull TextView userCurrentSubscription, @NonNull TextView userEmail,
      @NonNull TextView userMemberSince, @NonNull TextView userName,
      @NonNull TextView userNextBilling, @NonNull ImageView userProfilePhoto) {
    this.rootView = rootView;
    this.delete = delete;
    this.deleteText = deleteText;
    this.fragmentContainer = fragmentContainer;
    this.giveFeedback = giveFeedback;
    this.giveFeedbackTitle = giveFeedbackTitle;
    this.itunesSubscription = itunesSubscription;
    this.logOut = logOut;
    this.manageSubscription = manageSubscription;
    this.mergeAccounts = mergeAccounts;
    this.readyToDelete = readyToDelete;
    this.toolbar = toolbar;
    this.userCurrentSubscription = userCurrentSubscription;
    this.userEmail = userEmail;
    this.userMemberSince = userMemberSince;
    this.userName = userName;
    this.userNextBilling = userNextBilling;
    this.userProfilePhoto = userProfilePhoto;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a container;
   * use the three-argument form when the view will go into a known parent.
   */
  @NonNull
  public static DeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment even when attachToParent is true, so inflate returns the layout
    // root itself rather than the parent; the parent is still given so the root's layout params
    // are built for it, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_delete_account, parent, false);
    // Precondition: when attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteAccountBinding bind(@NonNull View rootView) {
    // When a lookup yields null the labeled block is left, and the value held here at that moment
    // is what the error message names.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are missing only the first in this order
      // is reported; with delete present and deleteText absent the exception names deleteText even
      // if toolbar is missing too.
      id = R.id.delete;
      FrameLayout delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.deleteText;
      TextView deleteText = ViewBindings.findChildViewById(rootView, id);
      if (deleteText == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.giveFeedback;
      LinearLayout giveFeedback = ViewBindings.findChildViewById(rootView, id);
      if (giveFeedback == null) {
        break missingId;
      }

      id = R.id.giveFeedbackTitle;
      TextView giveFeedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (giveFeedbackTitle == null) {
        break missingId;
      }

      id = R.id.itunesSubscription;
      FrameLayout itunesSubscription = ViewBindings.findChildViewById(rootView, id);
      if (itunesSubscription == null) {
        break missingId;
      }

      id = R.id.logOut;
      LinearLayout logOut = ViewBindings.findChildViewById(rootView, id);
      if (logOut == null) {
        break missingId;
      }

      id = R.id.manageSubscription;
      FrameLayout manageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscription == null) {
        break missingId;
      }

      id = R.id.mergeAccounts;
      LinearLayout mergeAccounts = ViewBindings.findChildViewById(rootView, id);
      if (mergeAccounts == null) {
        break missingId;
      }

      id = R.id.readyToDelete;
      LinearLayout readyToDelete = ViewBindings.findChildViewById(rootView, id);
      if (readyToDelete == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.user_current_subscription;
      TextView userCurrentSubscription = ViewBindings.findChildViewById(rootView, id);
      if (userCurrentSubscription == null) {
        break missingId;
      }

      id = R.id.userEmail;
      TextView userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.user_member_since;
      TextView userMemberSince = ViewBindings.findChildViewById(rootView, id);
      if (userMemberSince == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_next_billing;
      TextView userNextBilling = ViewBindings.findChildViewById(rootView, id);
      if (userNextBilling == null) {
        break missingId;
      }

      id = R.id.userProfilePhoto;
      ImageView userProfilePhoto = ViewBindings.findChildViewById(rootView, id);
      if (userProfilePhoto == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned a view, which is what lets every field be
      // marked non-null.
      return new DeleteAccountBinding((FrameLayout) rootView, delete, deleteText, fragmentContainer,
          giveFeedback, giveFeedbackTitle, itunesSubscription, logOut, manageSubscription,
          mergeAccounts, readyToDelete, toolbar, userCurrentSubscription, userEmail,
          userMemberSince, userName, userNextBilling, userProfilePhoto);
    }
    // getResourceName turns the int id into its full package:type/entry name so the message is
    // readable, for example ending in id/userEmail when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
