/*
 * Wraps the activity_join_qr layout as a FrameLayout root and fifteen required children: buttons,
 * an EditText, text views, images, layouts, a CameraSourcePreview and three plain Views. Both
 * inflate overloads pass the new tree to bind, which checks the children one by one from
 * background to top. bind builds the object only when all fifteen are present.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.views.CameraSourcePreview;

import nl.snp.mobile.R;

public final class ActivityJoinQrBinding implements ViewBinding {
  /**
   * Private, and returned typed as FrameLayout by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText code;

  @NonNull
  public final TextView errorForm;

  @NonNull
  public final TextView errorScan;

  @NonNull
  public final FrameLayout form;

  /**
   * left, right and top are typed as plain View, so callers get only View methods on them unless
   * they cast.
   */
  @NonNull
  public final View left;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ImageView logoFooter;

  @NonNull
  public final RelativeLayout overlay;

  @NonNull
  public final View right;

  @NonNull
  public final Button scan;

  @NonNull
  public final Button submit;

  /**
   * The lookup result is assigned to this type, so a view of another class under the surface id
   * fails with ClassCastException inside bind rather than returning null.
   */
  @NonNull
  public final CameraSourcePreview surface;

  @NonNull
  public final View top;

  /**
   * Only bind calls this, after every argument has passed its null check.
   */
  private ActivityJoinQrBinding(@NonNull FrameLayout rootView, @NonNull ImageView background,
      @NonNull Button cancel, @NonNull EditText code, @NonNull TextView errorForm,
      @NonNull TextView errorScan, @NonNull FrameLayout form, @NonNull View left,
      @NonNull ImageView logo, @NonNull ImageView logoFooter, @NonNull RelativeLayout overlay,
      @NonNull View right, @NonNull Button scan, @NonNull Button submit,
      @NonNull CameraSourcePreview surface, @NonNull View top) {
    this.rootView = rootView;
    this.background = background;
    this.cancel = cancel;
    this.code = code;
    this.errorForm = errorForm;
    this.errorScan = errorScan;
    this.form = form;
    this.left = left;
    this.logo = logo;
    this.logoFooter = logoFooter;
    this.overlay = overlay;
    this.right = right;
    this.scan = scan;
    this.submit = submit;
    this.surface = surface;
    this.top = top;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJoinQrBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJoinQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for that parent
    // without attaching the root yet. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_join_qr, parent, false);
    if (attachToParent) {
      // addView appends the root as the last child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityJoinQrBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up; a break leaves it naming the first missing view.
    int id;
    // Each null result breaks out of this block and skips straight to the exception. Views found
    // earlier in the sequence are then dropped.
    missingId: {
      id = R.id.background;
      ImageView background = ViewBindings.findChildViewById(rootView, R.id.background);
      if (background == null) {
        break missingId;
      }

      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, R.id.cancel);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, R.id.code);
      if (code == null) {
        break missingId;
      }

      id = R.id.errorForm;
      TextView errorForm = ViewBindings.findChildViewById(rootView, R.id.errorForm);
      if (errorForm == null) {
        break missingId;
      }

      id = R.id.errorScan;
      TextView errorScan = ViewBindings.findChildViewById(rootView, R.id.errorScan);
      if (errorScan == null) {
        break missingId;
      }

      id = R.id.form;
      FrameLayout form = ViewBindings.findChildViewById(rootView, R.id.form);
      if (form == null) {
        break missingId;
      }

      id = R.id.left;
      View left = ViewBindings.findChildViewById(rootView, R.id.left);
      if (left == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, R.id.logo);
      if (logo == null) {
        break missingId;
      }

      id = R.id.logoFooter;
      ImageView logoFooter = ViewBindings.findChildViewById(rootView, R.id.logoFooter);
      if (logoFooter == null) {
        break missingId;
      }

      id = R.id.overlay;
      RelativeLayout overlay = ViewBindings.findChildViewById(rootView, R.id.overlay);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.right;
      View right = ViewBindings.findChildViewById(rootView, R.id.right);
      if (right == null) {
        break missingId;
      }

      id = R.id.scan;
      Button scan = ViewBindings.findChildViewById(rootView, R.id.scan);
      if (scan == null) {
        break missingId;
      }

      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, R.id.submit);
      if (submit == null) {
        break missingId;
      }

      id = R.id.surface;
      CameraSourcePreview surface = ViewBindings.findChildViewById(rootView, R.id.surface);
      if (surface == null) {
        break missingId;
      }

      id = R.id.top;
      View top = ViewBindings.findChildViewById(rootView, R.id.top);
      if (top == null) {
        break missingId;
      }

      // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivityJoinQrBinding((FrameLayout) rootView, background, cancel, code, errorForm,
          errorScan, form, left, logo, logoFooter, overlay, right, scan, submit, surface, top);
    }
    // Only the first failure is reported. If both scan and submit are missing, scan is looked up
    // first, so the message names scan alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
