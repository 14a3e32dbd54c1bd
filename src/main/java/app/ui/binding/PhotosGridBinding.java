/*
 * Wraps a view that is already inflated in typed fields for its floating action button, its
 * RecyclerView and its Toolbar. This class offers only bind, so the caller must inflate the layout
 * and pass in the root. bind checks the three ids in order and either returns the binding or
 * throws, naming the first id it could not find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.snp.mobile.R;

public final class PhotosGridBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton addPhotosFab;

  @NonNull
  public final RecyclerView photosGrid;

  @NonNull
  public final Toolbar vToolbar;

  private PhotosGridBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton addPhotosFab, @NonNull RecyclerView photosGrid,
      @NonNull Toolbar vToolbar) {
    this.rootView = rootView;
    this.addPhotosFab = addPhotosFab;
    this.photosGrid = photosGrid;
    this.vToolbar = vToolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * The root must be a RelativeLayout, but that is checked only by the cast at the end, after all
   * three lookups have succeeded.
   */
  @NonNull
  public static PhotosGridBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // A failed lookup breaks out of this block with id still set to the view that was not found.
    // For example, if photosGrid is missing, id holds R.id.photos_grid and vToolbar is never
    // searched.
    missingId: {
      id = R.id.add_photos_fab;
      FloatingActionButton addPhotosFab = ViewBindings.findChildViewById(rootView, id);
      if (addPhotosFab == null) {
        break missingId;
      }

      id = R.id.photos_grid;
      RecyclerView photosGrid = ViewBindings.findChildViewById(rootView, id);
      if (photosGrid == null) {
        break missingId;
      }

      id = R.id.v_toolbar;
      Toolbar vToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vToolbar == null) {
        break missingId;
      }

      return new PhotosGridBinding((RelativeLayout) rootView, addPhotosFab, photosGrid, vToolbar);
    }
    // This line is reached only by a break, and getResourceName turns the id into its full name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
