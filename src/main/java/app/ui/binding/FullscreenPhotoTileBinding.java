/*
 * Binds a tile rooted in a FrameLayout that pairs a caption text with a zoomable TouchImageView
 * photo. inflate builds the tree from the tile_photo_fullscreen layout and hands the root to bind.
 * bind looks up the caption and then the photo, and throws, naming the id, on the first one it
 * cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ortiz.touch.TouchImageView;

import nl.snp.mobile.R;

public final class FullscreenPhotoTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView caption;

  @NonNull
  public final TouchImageView photo;

  private FullscreenPhotoTileBinding(@NonNull FrameLayout rootView, @NonNull TextView caption,
      @NonNull TouchImageView photo) {
    this.rootView = rootView;
    this.caption = caption;
    this.photo = photo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenPhotoTileBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // With both ids present the block returns; a break leaves it with id set to the one that was
    // not found.
    missingId: {
      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.photo;
      TouchImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      return new FullscreenPhotoTileBinding((FrameLayout) rootView, caption, photo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static FullscreenPhotoTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets it supply layout params for the root, and bind
    // still receives the inflated root itself; with attachToParent true and a null parent, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.tile_photo_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
