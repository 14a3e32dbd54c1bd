/*
 * Binds the profile screen's thirteen required views to typed fields, among them a StatsView and
 * three buttons. inflate builds the tree and passes its root to bind. bind looks the ids up in a
 * fixed order, from v_in_progress_anchor to v_goals_list, and throws at the first one absent. The
 * root is kept as a plain View, so the layout may use any root type, while each child takes the
 * type inferred by the generic lookup.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.evdetor.mobile.views.StatsView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.fragment_user_profile (UserProfileFragment): photo, name, place, description, member-since line, career stats panel, follow/action/share buttons, own goals and the ride-in-progress anchor.
 */
public final class UserProfileBinding implements ViewBinding {
  /**
   * Kept as the View that bind received, with no cast, unlike the bindings whose roots must be
   * LinearLayout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final View rideInProgressContainer;

  @NonNull
  public final ImageView photo;

  /**
   * Named userAvatar but bound to R.id.v_user_stats_panel and typed StatsView; code that needs
   * that panel reaches it through this field.
   */
  @NonNull
  public final StatsView userAvatar;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userLocation;

  @NonNull
  public final TextView userDescription;

  @NonNull
  public final TextView memberSince;

  /**
   * Typed as a plain View; actionButton, followButton and shareButton are each looked up from the
   * root, so bind does not require them to lie inside this row.
   */
  @NonNull
  public final View actionsRow;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final Button followButton;

  @NonNull
  public final Button shareButton;

  /**
   * Also a plain View; goalsList is looked up from the root, not from this section.
   */
  @NonNull
  public final View goalsSection;

  @NonNull
  public final LinearLayout goalsList;

  private UserProfileBinding(@NonNull View rootView, @NonNull View rideInProgressContainer, @NonNull ImageView photo, @NonNull StatsView userAvatar, @NonNull TextView userName, @NonNull TextView userLocation, @NonNull TextView userDescription, @NonNull TextView memberSince, @NonNull View actionsRow, @NonNull Button actionButton, @NonNull Button followButton, @NonNull Button shareButton, @NonNull View goalsSection, @NonNull LinearLayout goalsList) {
    this.rootView = rootView;
    this.rideInProgressContainer = rideInProgressContainer;
    this.photo = photo;
    this.userAvatar = userAvatar;
    this.userName = userName;
    this.userLocation = userLocation;
    this.userDescription = userDescription;
    this.memberSince = memberSince;
    this.actionsRow = actionsRow;
    this.actionButton = actionButton;
    this.followButton = followButton;
    this.shareButton = shareButton;
    this.goalsSection = goalsSection;
    this.goalsList = goalsList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static UserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the caller must place the returned root, and the
    // root's parent-dependent layout attributes take effect only then.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserProfileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.v_in_progress_anchor;
      // A plain View, so any view type can carry this id; the anchor is checked first, so its
      // absence is reported before any other.
      View rideInProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (rideInProgressContainer == null) {
        break missingId;
      }

      id = R.id.v_user_photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.v_user_stats_panel;
      // The generic lookup infers StatsView here; a view of another type under this id throws
      // ClassCastException rather than the missing-view message.
      StatsView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.v_user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.v_user_location;
      TextView userLocation = ViewBindings.findChildViewById(rootView, id);
      if (userLocation == null) {
        break missingId;
      }

      id = R.id.v_user_description;
      TextView userDescription = ViewBindings.findChildViewById(rootView, id);
      if (userDescription == null) {
        break missingId;
      }

      id = R.id.v_member_since;
      TextView memberSince = ViewBindings.findChildViewById(rootView, id);
      if (memberSince == null) {
        break missingId;
      }

      id = R.id.v_actions_row;
      View actionsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionsRow == null) {
        break missingId;
      }

      id = R.id.v_action_button;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.v_follow_button;
      Button followButton = ViewBindings.findChildViewById(rootView, id);
      if (followButton == null) {
        break missingId;
      }

      id = R.id.v_share_button;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.v_goals_section;
      View goalsSection = ViewBindings.findChildViewById(rootView, id);
      if (goalsSection == null) {
        break missingId;
      }

      id = R.id.v_goals_list;
      LinearLayout goalsList = ViewBindings.findChildViewById(rootView, id);
      if (goalsList == null) {
        break missingId;
      }

      return new UserProfileBinding(rootView, rideInProgressContainer, photo, userAvatar, userName, userLocation, userDescription, memberSince, actionsRow, actionButton, followButton, shareButton, goalsSection, goalsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if only v_share_button is absent, the ten views before it are found and the
    // message names a resource ending in id/v_share_button.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
