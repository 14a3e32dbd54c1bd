/*
 * Wraps an already inflated direction pad view. bind finds two arrow ImageViews and six plain
 * Views by id and stores them with the root. The class has no inflate method, so callers must
 * supply a view tree that already contains all eight children. The root is kept as a plain View,
 * so any view type is accepted as the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class DirectionPadBinding implements ViewBinding {
  /**
   * Holds the uncast View passed to bind; getRoot returns exactly this object.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView arrowDownImage;

  @NonNull
  public final ImageView arrowUpImage;

  @NonNull
  public final View bottomView;

  @NonNull
  public final View centerView;

  @NonNull
  public final View leftView;

  @NonNull
  public final View rightView;

  @NonNull
  public final View showView;

  @NonNull
  public final View topView;

  private DirectionPadBinding(@NonNull View rootView, @NonNull ImageView arrowDownImage,
      @NonNull ImageView arrowUpImage, @NonNull View bottomView, @NonNull View centerView,
      @NonNull View leftView, @NonNull View rightView, @NonNull View showView,
      @NonNull View topView) {
    this.rootView = rootView;
    this.arrowDownImage = arrowDownImage;
    this.arrowUpImage = arrowUpImage;
    this.bottomView = bottomView;
    this.centerView = centerView;
    this.leftView = leftView;
    this.rightView = rightView;
    this.showView = showView;
    this.topView = topView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DirectionPadBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order, and the first null stops the block with id naming that
    // view. The exception therefore reports only one missing view even when several are absent.
    missingId: {
      id = R.id.v_arrow_down;
      ImageView arrowDownImage = ViewBindings.findChildViewById(rootView, id);
      if (arrowDownImage == null) {
        break missingId;
      }

      id = R.id.v_arrow_up;
      ImageView arrowUpImage = ViewBindings.findChildViewById(rootView, id);
      if (arrowUpImage == null) {
        break missingId;
      }

      id = R.id.v_bottom;
      View bottomView = ViewBindings.findChildViewById(rootView, id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.v_center;
      View centerView = ViewBindings.findChildViewById(rootView, id);
      if (centerView == null) {
        break missingId;
      }

      id = R.id.v_left;
      View leftView = ViewBindings.findChildViewById(rootView, id);
      if (leftView == null) {
        break missingId;
      }

      id = R.id.v_right;
      View rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      id = R.id.v_show;
      View showView = ViewBindings.findChildViewById(rootView, id);
      if (showView == null) {
        break missingId;
      }

      id = R.id.v_top;
      View topView = ViewBindings.findChildViewById(rootView, id);
      if (topView == null) {
        break missingId;
      }

      // Unlike the bindings with a typed root, rootView is passed without a cast, so this step
      // cannot fail once all eight views are found.
      return new DirectionPadBinding(rootView, arrowDownImage, arrowUpImage, bottomView, centerView,
          leftView, rightView, showView, topView);
    }
    // Reached only through a break. The id left by the last assignment is turned into its resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
