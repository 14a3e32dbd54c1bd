/*
 * Binds an already inflated layout under a FrameLayout root: a Toolbar, a NestedScrollView, a
 * RecyclerView, a LinearLayout of cells and a spacer View. bind requires all five by id and throws
 * on the first one missing. Otherwise it returns an immutable holder whose root is exposed through
 * getRoot.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class PhotosScrollBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout cellsLayout;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final RecyclerView photosList;

  /**
   * Typed as plain View, so any view class at the spacer id is accepted.
   */
  @NonNull
  public final View spacerView;

  @NonNull
  public final Toolbar toolbar;

  private PhotosScrollBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout cellsLayout,
      @NonNull NestedScrollView scrollView, @NonNull RecyclerView photosList,
      @NonNull View spacerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cellsLayout = cellsLayout;
    this.scrollView = scrollView;
    this.photosList = photosList;
    this.spacerView = spacerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotosScrollBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cells;
      LinearLayout cellsLayout = ViewBindings.findChildViewById(rootView, id);
      if (cellsLayout == null) {
        break missingId;
      }

      id = R.id.nested_scrollview;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.photos;
      RecyclerView photosList = ViewBindings.findChildViewById(rootView, id);
      if (photosList == null) {
        break missingId;
      }

      id = R.id.spacer;
      View spacerView = ViewBindings.findChildViewById(rootView, id);
      if (spacerView == null) {
        break missingId;
      }

      // This layout uses R.id.toolBar, which is a different resource from the R.id.toolbar looked
      // up by other bindings here. The lookup matches only this exact id.
      id = R.id.toolBar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Built only after all five lookups pass. The FrameLayout cast throws ClassCastException for
      // any other root type.
      return new PhotosScrollBinding((FrameLayout) rootView, cellsLayout, scrollView, photosList,
          spacerView, toolbar);
    }
    // id still holds the value from the lookup that broke out. For example, it is R.id.photos if
    // cells and nested_scrollview were found but photos was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
