/*
 * Binds a layout of controls under a FrameLayout root: a find-me Button, four
 * FloatingActionButtons, zoom-in and zoom-out ImageButtons, a LiveLogButton, and the LinearLayouts
 * and FrameLayout around them. bind walks the ids in a fixed order, treats each one as required,
 * and builds an immutable holder only when every lookup succeeds. One field, containerFrame, is
 * not looked up at all but is the root itself, so the binding exposes the root twice.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evdetor.mobile.views.LiveLogButton;

import nl.snp.mobile.R;

public final class MapControlsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button findMeButton;

  /**
   * Always the same object as rootView, so getRoot and this field return one instance.
   */
  @NonNull
  public final FrameLayout containerFrame;

  /**
   * Looked up by id like the other views; it is a different FrameLayout from containerFrame.
   */
  @NonNull
  public final FrameLayout padder;

  @NonNull
  public final FloatingActionButton headingButton;

  @NonNull
  public final FloatingActionButton fullscreenButton;

  @NonNull
  public final LinearLayout leftStack;

  @NonNull
  public final LiveLogButton liveLogButton;

  @NonNull
  public final FloatingActionButton mapOptionsButton;

  @NonNull
  public final LinearLayout rightStack;

  @NonNull
  public final FloatingActionButton showLocationButton;

  @NonNull
  public final LinearLayout zoomContainer;

  @NonNull
  public final ImageButton zoomInButton;

  @NonNull
  public final ImageButton zoomOutButton;

  private MapControlsBinding(@NonNull FrameLayout rootView, @NonNull Button findMeButton,
      @NonNull FrameLayout containerFrame, @NonNull FrameLayout padder,
      @NonNull FloatingActionButton headingButton,
      @NonNull FloatingActionButton fullscreenButton, @NonNull LinearLayout leftStack,
      @NonNull LiveLogButton liveLogButton,
      @NonNull FloatingActionButton mapOptionsButton, @NonNull LinearLayout rightStack,
      @NonNull FloatingActionButton showLocationButton, @NonNull LinearLayout zoomContainer,
      @NonNull ImageButton zoomInButton, @NonNull ImageButton zoomOutButton) {
    this.rootView = rootView;
    this.findMeButton = findMeButton;
    this.containerFrame = containerFrame;
    this.padder = padder;
    this.headingButton = headingButton;
    this.fullscreenButton = fullscreenButton;
    this.leftStack = leftStack;
    this.liveLogButton = liveLogButton;
    this.mapOptionsButton = mapOptionsButton;
    this.rightStack = rightStack;
    this.showLocationButton = showLocationButton;
    this.zoomContainer = zoomContainer;
    this.zoomInButton = zoomInButton;
    this.zoomOutButton = zoomOutButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapControlsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById is generic, so its result is cast to the local's type on assignment. A
      // view of another type at this id throws ClassCastException instead of breaking out.
      id = R.id.find_me_button;
      Button findMeButton = ViewBindings.findChildViewById(rootView, id);
      if (findMeButton == null) {
        break missingId;
      }

      // Assigned by casting the root instead of by a lookup, and id is not changed for it. The
      // cast runs before the remaining checks, so a non-FrameLayout root fails here with
      // ClassCastException even if later views are also missing.
      FrameLayout containerFrame = (FrameLayout) rootView;

      id = R.id.padder;
      FrameLayout padder = ViewBindings.findChildViewById(rootView, id);
      if (padder == null) {
        break missingId;
      }

      // This lookup and the ones after it keep the same pattern: id is set first, so a break
      // reports the view that was absent. For example, a missing zoom_out_button leaves id at
      // R.id.zoom_out_button after eleven successful lookups.
      id = R.id.track_heading;
      FloatingActionButton headingButton = ViewBindings.findChildViewById(rootView, id);
      if (headingButton == null) {
        break missingId;
      }

      id = R.id.v_fullscreen;
      FloatingActionButton fullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenButton == null) {
        break missingId;
      }

      id = R.id.v_left_stack;
      LinearLayout leftStack = ViewBindings.findChildViewById(rootView, id);
      if (leftStack == null) {
        break missingId;
      }

      id = R.id.v_livelog_button;
      LiveLogButton liveLogButton = ViewBindings.findChildViewById(rootView, id);
      if (liveLogButton == null) {
        break missingId;
      }

      id = R.id.v_map_options;
      FloatingActionButton mapOptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (mapOptionsButton == null) {
        break missingId;
      }

      id = R.id.v_right_stack;
      LinearLayout rightStack = ViewBindings.findChildViewById(rootView, id);
      if (rightStack == null) {
        break missingId;
      }

      id = R.id.v_show_location;
      FloatingActionButton showLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (showLocationButton == null) {
        break missingId;
      }

      id = R.id.zoom_container;
      LinearLayout zoomContainer = ViewBindings.findChildViewById(rootView, id);
      if (zoomContainer == null) {
        break missingId;
      }

      id = R.id.zoom_in_button;
      ImageButton zoomInButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomInButton == null) {
        break missingId;
      }

      id = R.id.zoom_out_button;
      ImageButton zoomOutButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomOutButton == null) {
        break missingId;
      }

      // The root is cast a second time here. containerFrame came from the same object, so both
      // casts see the same FrameLayout.
      return new MapControlsBinding((FrameLayout) rootView, findMeButton, containerFrame, padder,
          headingButton, fullscreenButton, leftStack, liveLogButton, mapOptionsButton, rightStack,
          showLocationButton, zoomContainer, zoomInButton, zoomOutButton);
    }
    // Only lookup failures reach this line. A failed cast at the containerFrame step propagates as
    // ClassCastException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
