/*
 * Binds the activity_troute_show layout: a FrameLayout root with nine required children. Five of
 * them are FragmentContainerViews, two are FloatingActionButtons, and the others are a FrameLayout
 * and a CoordinatorLayout. Both inflate overloads end in bind, the one-argument form passing no
 * parent and no attaching. bind resolves each child by ID in field order and throws naming the
 * first absent one. Otherwise it hands every view to the private constructor, which stores them in
 * final fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.snp.mobile.R;

public final class TripShowBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot as the FrameLayout that bind casts to.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final FloatingActionButton buttonBack;

  @NonNull
  public final FloatingActionButton buttonMenu;

  /**
   * Only the container view is held; the binding gives no access to a fragment shown inside it.
   */
  @NonNull
  public final FragmentContainerView contentContainer;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final FragmentContainerView descriptionOverlay;

  @NonNull
  public final FragmentContainerView landingContainer;

  @NonNull
  public final FragmentContainerView trspDetails;

  @NonNull
  public final FragmentContainerView trspMap;

  /**
   * Five parameters are FragmentContainerViews and two are FloatingActionButtons, so swapped
   * arguments would compile. bind passes them in exactly this order.
   */
  private TripShowBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bottomSheet,
      @NonNull FloatingActionButton buttonBack, @NonNull FloatingActionButton buttonMenu,
      @NonNull FragmentContainerView contentContainer, @NonNull CoordinatorLayout coordinator,
      @NonNull FragmentContainerView descriptionOverlay,
      @NonNull FragmentContainerView landingContainer,
      @NonNull FragmentContainerView trspDetails, @NonNull FragmentContainerView trspMap) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.buttonBack = buttonBack;
    this.buttonMenu = buttonMenu;
    this.contentContainer = contentContainer;
    this.coordinator = coordinator;
    this.descriptionOverlay = descriptionOverlay;
    this.landingContainer = landingContainer;
    this.trspDetails = trspDetails;
    this.trspMap = trspMap;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripShowBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach set to false skips addView below. The root's layout_ attributes
    // then produce no layout params, since LayoutInflater has no parent to build them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripShowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the layout root rather than a parent, which bind needs.
    View root = inflater.inflate(R.layout.activity_troute_show, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripShowBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it names the view that was not found.
    int id;
    missingId: {
      // Example: with only coordinator missing, bottom_sheet, button_back, button_menu and
      // content_container pass, the fifth lookup breaks, and the message names coordinator.
      id = R.id.bottom_sheet;
      FrameLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.button_back;
      // The lookup is generic, so a view with this ID that is not a FloatingActionButton fails
      // with ClassCastException on assignment, not with the missing-view message.
      FloatingActionButton buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.button_menu;
      FloatingActionButton buttonMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonMenu == null) {
        break missingId;
      }

      id = R.id.content_container;
      FragmentContainerView contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      id = R.id.description_overlay;
      FragmentContainerView descriptionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (descriptionOverlay == null) {
        break missingId;
      }

      id = R.id.landing_container;
      FragmentContainerView landingContainer = ViewBindings.findChildViewById(rootView, id);
      if (landingContainer == null) {
        break missingId;
      }

      // Found under the same root as the other containers; a null result skips the last lookup as
      // well.
      id = R.id.trsp_details;
      FragmentContainerView trspDetails = ViewBindings.findChildViewById(rootView, id);
      if (trspDetails == null) {
        break missingId;
      }

      id = R.id.trsp_map;
      FragmentContainerView trspMap = ViewBindings.findChildViewById(rootView, id);
      if (trspMap == null) {
        break missingId;
      }

      // Cast only after all nine children are found, so the missing-view message takes priority
      // over a wrong root type.
      return new TripShowBinding((FrameLayout) rootView, bottomSheet, buttonBack, buttonMenu,
          contentContainer, coordinator, descriptionOverlay, landingContainer, trspDetails,
          trspMap);
    }
    // getResourceName converts the numeric ID into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers never see a partly populated binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
