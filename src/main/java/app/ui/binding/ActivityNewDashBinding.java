/*
 * Turns the dashboard layout into a set of typed view fields. inflate builds the view tree from
 * R.layout.activity_new_dash and passes its root to bind. bind can also be called alone, on a root
 * the caller has already inflated. It looks up fourteen child views by id and either builds the
 * binding or throws, naming the first view it could not find. Every field is set once in the
 * private constructor and never reassigned, so a binding stays tied to the view tree it was made
 * from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.views.HilightView;

import nl.snp.mobile.R;

public final class ActivityNewDashBinding implements ViewBinding {
  /**
   * This is the same object as rootContainer. getRoot returns it typed as RelativeLayout, so
   * callers need no cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioGroup bottomNavigation;

  /**
   * bind does not look this up by id. It fills it by casting the root itself, so this field and
   * getRoot() always refer to the same view.
   */
  @NonNull
  public final RelativeLayout rootContainer;

  @NonNull
  public final FrameLayout deletedAccountContainer;

  @NonNull
  public final RadioButton explore;

  @NonNull
  public final FrameLayout fragmentContent;

  @NonNull
  public final RadioButton goRide;

  @NonNull
  public final RadioButton home;

  @NonNull
  public final RadioButton library;

  @NonNull
  public final RadioButton more;

  @NonNull
  public final TextView server;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final HilightView vHighlight;

  @NonNull
  public final TextView version;

  @NonNull
  public final FrameLayout versionHolder;

  @NonNull
  public final LinearLayout versionHolderInner;

  private ActivityNewDashBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioGroup bottomNavigation, @NonNull RelativeLayout rootContainer,
      @NonNull FrameLayout deletedAccountContainer, @NonNull RadioButton explore,
      @NonNull FrameLayout fragmentContent, @NonNull RadioButton goRide,
      @NonNull RadioButton home, @NonNull RadioButton library, @NonNull RadioButton more,
      @NonNull TextView server, @NonNull Toolbar toolbar, @NonNull HilightView vHighlight,
      @NonNull TextView version, @NonNull FrameLayout versionHolder,
      @NonNull LinearLayout versionHolderInner) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.rootContainer = rootContainer;
    this.deletedAccountContainer = deletedAccountContainer;
    this.explore = explore;
    this.fragmentContent = fragmentContent;
    this.goRide = goRide;
    this.home = home;
    this.library = library;
    this.more = more;
    this.server = server;
    this.toolbar = toolbar;
    this.vHighlight = vHighlight;
    this.version = version;
    this.versionHolder = versionHolder;
    this.versionHolderInner = versionHolderInner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). The root comes back with no parent, and the caller
   * must add getRoot() to a container itself.
   */
  @NonNull
  public static ActivityNewDashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or the addView call below throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityNewDashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater can use parent to build layout params for the root but
    // returns the layout root itself rather than parent. That is why attaching is done separately
    // below, so bind always receives the layout root.
    View root = inflater.inflate(R.layout.activity_new_dash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach. If a view is missing, the exception comes when the root is
    // already inside parent.
    return bind(root);
  }

  /**
   * Lookups run in a fixed order and stop at the first null, so the message names only that one
   * view. For example, if explore and home are both absent, the explore id is reported because its
   * check comes first.
   */
  @NonNull
  public static ActivityNewDashBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // The labeled block gives a single exit for failures. A failed lookup breaks out with id still
    // holding the view that was not found, and only a complete set of views reaches the return
    // inside.
    missingId: {
      id = R.id.bottom_navigation;
      // findChildViewById infers the view type from the variable it is assigned to. A view with
      // the right id but an unrelated class fails here with ClassCastException, not with the
      // missing-view message.
      RadioGroup bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      // This cast runs after bottomNavigation has been found but before the other lookups. A root
      // that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout rootContainer = (RelativeLayout) rootView;

      id = R.id.deletedAccountContainer;
      FrameLayout deletedAccountContainer = ViewBindings.findChildViewById(rootView, id);
      if (deletedAccountContainer == null) {
        break missingId;
      }

      id = R.id.explore;
      RadioButton explore = ViewBindings.findChildViewById(rootView, id);
      if (explore == null) {
        break missingId;
      }

      id = R.id.fragment_content;
      FrameLayout fragmentContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContent == null) {
        break missingId;
      }

      id = R.id.go_ride;
      RadioButton goRide = ViewBindings.findChildViewById(rootView, id);
      if (goRide == null) {
        break missingId;
      }

      id = R.id.home;
      RadioButton home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      id = R.id.library;
      RadioButton library = ViewBindings.findChildViewById(rootView, id);
      if (library == null) {
        break missingId;
      }

      id = R.id.more;
      RadioButton more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.server;
      TextView server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.v_highlight;
      HilightView vHighlight = ViewBindings.findChildViewById(rootView, id);
      if (vHighlight == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.version_holder;
      FrameLayout versionHolder = ViewBindings.findChildViewById(rootView, id);
      if (versionHolder == null) {
        break missingId;
      }

      id = R.id.version_holder_inner;
      LinearLayout versionHolderInner = ViewBindings.findChildViewById(rootView, id);
      if (versionHolderInner == null) {
        break missingId;
      }

      return new ActivityNewDashBinding((RelativeLayout) rootView, bottomNavigation, rootContainer,
          deletedAccountContainer, explore, fragmentContent, goRide, home, library, more, server,
          toolbar, vHighlight, version, versionHolder, versionHolderInner);
    }
    // This line is reached only through a break, so id is the first missing view. getResourceName
    // turns it into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null. A missing view always surfaces as this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
