/*
 * Binds activity_full_screen_photos, a FrameLayout root holding a ViewPager and a Toolbar, to
 * typed fields. inflate creates the tree and calls bind, which finds both children by id and
 * throws naming the first one absent, so a built instance never has a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FullScreenPhotosBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewPager photoPager;

  @NonNull
  public final Toolbar toolbar;

  private FullScreenPhotosBinding(@NonNull FrameLayout rootView, @NonNull ViewPager photoPager,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.photoPager = photoPager;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenPhotosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullScreenPhotosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the FrameLayout root, not the parent, is returned and
    // bound; attaching happens next and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_full_screen_photos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullScreenPhotosBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id is photo_pager while the field is photoPager; it is checked before toolbar, so with
      // both missing the message names photo_pager.
      id = R.id.photo_pager;
      ViewPager photoPager = ViewBindings.findChildViewById(rootView, id);
      if (photoPager == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FullScreenPhotosBinding((FrameLayout) rootView, photoPager, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
