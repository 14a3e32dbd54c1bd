/*
 * Turns the route-planning layout into typed view fields for twenty-four child views found by id
 * under a FrameLayout root. inflate creates the tree from R.layout.activity_plan_route and hands
 * the root to bind. bind can also take a root that was inflated elsewhere. bind checks each id in
 * a fixed order and either returns a binding holding every view or throws, naming the first id it
 * could not find. Fields are final and set only in the private constructor, so a binding never
 * points at views from another tree.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import nl.snp.mobile.R;

public final class ActivityPlanRouteBinding implements ViewBinding {
  /**
   * This is a different object from vRoot. vRoot is a RelativeLayout found by id under this
   * FrameLayout root, so the two fields can never hold the same view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView shadeError;

  @NonNull
  public final ProgressBar shadeProgress;

  @NonNull
  public final FrameLayout shadeView;

  @NonNull
  public final RecyclerView vActionChoiceList;

  @NonNull
  public final FrameLayout vBigUi;

  @NonNull
  public final FrameLayout vBigUiContent;

  @NonNull
  public final RelativeLayout vBottom;

  @NonNull
  public final FrameLayout vBottomShade;

  @NonNull
  public final FrameLayout vButtonRedo;

  @NonNull
  public final FrameLayout vButtonUndo;

  /**
   * Declared as plain View, so the lookup accepts any view class under this id. Only the id has to
   * match.
   */
  @NonNull
  public final View vCenter;

  @NonNull
  public final ImageButton vCollapse;

  @NonNull
  public final FrameLayout vContextUi;

  @NonNull
  public final ImageView vCrosshairs;

  @NonNull
  public final ImageButton vExpand;

  @NonNull
  public final FrameLayout vFullscreenContainer;

  @NonNull
  public final ImageView vImageCenterBottom;

  /**
   * Like vCenter, this is typed as plain View, so any view class with this id satisfies bind.
   */
  @NonNull
  public final View vLoading;

  @NonNull
  public final RelativeLayout vMapContainer;

  @NonNull
  public final RelativeLayout vRoot;

  @NonNull
  public final ImageView vShadow;

  @NonNull
  public final FrameLayout vTabContent;

  @NonNull
  public final TabLayout vTabs;

  @NonNull
  public final Toolbar vToolbar;

  /**
   * The constructor is private, so instances come only from bind after all twenty-four lookups
   * have returned non-null views. No null checks happen here.
   */
  private ActivityPlanRouteBinding(@NonNull FrameLayout rootView, @NonNull TextView shadeError,
      @NonNull ProgressBar shadeProgress, @NonNull FrameLayout shadeView,
      @NonNull RecyclerView vActionChoiceList, @NonNull FrameLayout vBigUi,
      @NonNull FrameLayout vBigUiContent, @NonNull RelativeLayout vBottom,
      @NonNull FrameLayout vBottomShade, @NonNull FrameLayout vButtonRedo,
      @NonNull FrameLayout vButtonUndo, @NonNull View vCenter, @NonNull ImageButton vCollapse,
      @NonNull FrameLayout vContextUi, @NonNull ImageView vCrosshairs,
      @NonNull ImageButton vExpand, @NonNull FrameLayout vFullscreenContainer,
      @NonNull ImageView vImageCenterBottom, @NonNull View vLoading,
      @NonNull RelativeLayout vMapContainer, @NonNull RelativeLayout vRoot,
      @NonNull ImageView vShadow, @NonNull FrameLayout vTabContent, @NonNull TabLayout vTabs,
      @NonNull Toolbar vToolbar) {
    this.rootView = rootView;
    this.shadeError = shadeError;
    this.shadeProgress = shadeProgress;
    this.shadeView = shadeView;
    this.vActionChoiceList = vActionChoiceList;
    this.vBigUi = vBigUi;
    this.vBigUiContent = vBigUiContent;
    this.vBottom = vBottom;
    this.vBottomShade = vBottomShade;
    this.vButtonRedo = vButtonRedo;
    this.vButtonUndo = vButtonUndo;
    this.vCenter = vCenter;
    this.vCollapse = vCollapse;
    this.vContextUi = vContextUi;
    this.vCrosshairs = vCrosshairs;
    this.vExpand = vExpand;
    this.vFullscreenContainer = vFullscreenContainer;
    this.vImageCenterBottom = vImageCenterBottom;
    this.vLoading = vLoading;
    this.vMapContainer = vMapContainer;
    this.vRoot = vRoot;
    this.vShadow = vShadow;
    this.vTabContent = vTabContent;
    this.vTabs = vTabs;
    this.vToolbar = vToolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). The returned root has no parent until the caller
   * attaches getRoot().
   */
  @NonNull
  public static ActivityPlanRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, or parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityPlanRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed with attachToRoot false so the inflater can build layout params for the
    // root while still returning the layout root rather than parent. Attaching is left to the next
    // step.
    View root = inflater.inflate(R.layout.activity_plan_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been attached. If a view is missing, the exception is thrown
    // with the root already added to parent.
    return bind(root);
  }

  /**
   * Lookups follow the field declaration order, and that order decides which id is reported when
   * several views are absent. For example, if vTabs and vToolbar are both gone, only the vTabs id
   * appears in the message.
   */
  @NonNull
  public static ActivityPlanRouteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // Any failed lookup leaves the labeled block with id still set to the view that was not found.
    // Only the path where all twenty-four lookups succeed reaches the return.
    missingId: {
      id = R.id.shade_error;
      // The generic lookup casts to the declared field type. A view with this id but an unrelated
      // class throws ClassCastException instead of taking the missing-view path.
      TextView shadeError = ViewBindings.findChildViewById(rootView, id);
      if (shadeError == null) {
        break missingId;
      }

      id = R.id.shade_progress;
      ProgressBar shadeProgress = ViewBindings.findChildViewById(rootView, id);
      if (shadeProgress == null) {
        break missingId;
      }

      id = R.id.shade_view;
      FrameLayout shadeView = ViewBindings.findChildViewById(rootView, id);
      if (shadeView == null) {
        break missingId;
      }

      id = R.id.v_action_choice_list;
      RecyclerView vActionChoiceList = ViewBindings.findChildViewById(rootView, id);
      if (vActionChoiceList == null) {
        break missingId;
      }

      id = R.id.v_big_ui;
      FrameLayout vBigUi = ViewBindings.findChildViewById(rootView, id);
      if (vBigUi == null) {
        break missingId;
      }

      id = R.id.v_big_ui_content;
      FrameLayout vBigUiContent = ViewBindings.findChildViewById(rootView, id);
      if (vBigUiContent == null) {
        break missingId;
      }

      id = R.id.v_bottom;
      RelativeLayout vBottom = ViewBindings.findChildViewById(rootView, id);
      if (vBottom == null) {
        break missingId;
      }

      id = R.id.v_bottom_shade;
      FrameLayout vBottomShade = ViewBindings.findChildViewById(rootView, id);
      if (vBottomShade == null) {
        break missingId;
      }

      id = R.id.v_button_redo;
      FrameLayout vButtonRedo = ViewBindings.findChildViewById(rootView, id);
      if (vButtonRedo == null) {
        break missingId;
      }

      id = R.id.v_button_undo;
      FrameLayout vButtonUndo = ViewBindings.findChildViewById(rootView, id);
      if (vButtonUndo == null) {
        break missingId;
      }

      id = R.id.v_center;
      View vCenter = ViewBindings.findChildViewById(rootView, id);
      if (vCenter == null) {
        break missingId;
      }

      id = R.id.v_collapse;
      ImageButton vCollapse = ViewBindings.findChildViewById(rootView, id);
      if (vCollapse == null) {
        break missingId;
      }

      id = R.id.v_context_ui;
      FrameLayout vContextUi = ViewBindings.findChildViewById(rootView, id);
      if (vContextUi == null) {
        break missingId;
      }

      id = R.id.v_crosshairs;
      ImageView vCrosshairs = ViewBindings.findChildViewById(rootView, id);
      if (vCrosshairs == null) {
        break missingId;
      }

      id = R.id.v_expand;
      ImageButton vExpand = ViewBindings.findChildViewById(rootView, id);
      if (vExpand == null) {
        break missingId;
      }

      id = R.id.v_fullscreen_container;
      FrameLayout vFullscreenContainer = ViewBindings.findChildViewById(rootView, id);
      if (vFullscreenContainer == null) {
        break missingId;
      }

      id = R.id.v_image_center_bottom;
      ImageView vImageCenterBottom = ViewBindings.findChildViewById(rootView, id);
      if (vImageCenterBottom == null) {
        break missingId;
      }

      id = R.id.v_loading;
      View vLoading = ViewBindings.findChildViewById(rootView, id);
      if (vLoading == null) {
        break missingId;
      }

      id = R.id.v_map_container;
      RelativeLayout vMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (vMapContainer == null) {
        break missingId;
      }

      id = R.id.v_root;
      RelativeLayout vRoot = ViewBindings.findChildViewById(rootView, id);
      if (vRoot == null) {
        break missingId;
      }

      id = R.id.v_shadow;
      ImageView vShadow = ViewBindings.findChildViewById(rootView, id);
      if (vShadow == null) {
        break missingId;
      }

      id = R.id.v_tab_content;
      FrameLayout vTabContent = ViewBindings.findChildViewById(rootView, id);
      if (vTabContent == null) {
        break missingId;
      }

      id = R.id.v_tabs;
      TabLayout vTabs = ViewBindings.findChildViewById(rootView, id);
      if (vTabs == null) {
        break missingId;
      }

      id = R.id.v_toolbar;
      Toolbar vToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vToolbar == null) {
        break missingId;
      }

      // The root is cast only here. A root that is not a FrameLayout passes all twenty-four
      // lookups and then throws ClassCastException, rather than the missing-view exception.
      return new ActivityPlanRouteBinding((FrameLayout) rootView, shadeError, shadeProgress,
          shadeView, vActionChoiceList, vBigUi, vBigUiContent, vBottom, vBottomShade, vButtonRedo,
          vButtonUndo, vCenter, vCollapse, vContextUi, vCrosshairs, vExpand, vFullscreenContainer,
          vImageCenterBottom, vLoading, vMapContainer, vRoot, vShadow, vTabContent, vTabs, vToolbar);
    }
    // This line is reached only by a break, so id holds the first missing view, and
    // getResourceName resolves it to its full name.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null. A missing view always surfaces as this NullPointerException with
    // the resource name attached.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
