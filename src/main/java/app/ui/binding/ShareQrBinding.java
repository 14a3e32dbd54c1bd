/*
 * Binds the QR sharing layout's close control, QR image and title. inflate builds the tree under a
 * FrameLayout root and passes it to bind. bind resolves close, qr and title in that order and
 * throws, naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nl.snp.mobile.R;

/**
 * Holds the three views of fragment_share_qr: the title, the close button and the QR image.
 */
public final class ShareQrBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain View, so any view type under R.id.close binds without a cast; callers get
   * only View methods such as setOnClickListener.
   */
  @NonNull
  public final View close;

  @NonNull
  public final ImageView qr;

  @NonNull
  public final TextView title;

  private ShareQrBinding(@NonNull FrameLayout rootView, @NonNull View close, @NonNull ImageView qr,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.qr = qr;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_share_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareQrBinding bind(@NonNull View rootView) {
    // Records the id under lookup so that the message after the block names the missing view.
    int id;
    missingId: {
      id = R.id.close;
      View close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.qr;
      ImageView qr = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a FrameLayout here, unlike the bindings in this package whose roots are
      // cast to LinearLayout.
      return new ShareQrBinding((FrameLayout) rootView, close, qr, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout that holds close and qr but no title yields a message whose resource
    // name ends in id/title.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
