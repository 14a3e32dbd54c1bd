/*
 * Binds the activity_share_card screen, a RelativeLayout holding a TabLayout, a share image, a
 * FragmentContainerView, a choose-photo layout, a button bar and the two frame layouts under the
 * share_image_button and share_link_button ids. Both inflate overloads end in bind, which can also
 * be used on an existing root. bind checks the seven ids in field order and throws a
 * NullPointerException naming the first missing one. Otherwise it casts the root and builds the
 * binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import nl.snp.mobile.R;

public final class ShareCardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonBar;

  @NonNull
  public final LinearLayout choosePhoto;

  @NonNull
  public final FragmentContainerView photoChooser;

  @NonNull
  public final ImageView shareImage;

  @NonNull
  public final FrameLayout shareImageButton;

  @NonNull
  public final FrameLayout shareLinkButton;

  /**
   * TabLayout comes from the Material Components library, so the layout must use that class, or a
   * subclass, under the tabs id.
   */
  @NonNull
  public final TabLayout tabs;

  private ShareCardBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout buttonBar,
      @NonNull LinearLayout choosePhoto, @NonNull FragmentContainerView photoChooser,
      @NonNull ImageView shareImage, @NonNull FrameLayout shareImageButton,
      @NonNull FrameLayout shareLinkButton, @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.buttonBar = buttonBar;
    this.choosePhoto = choosePhoto;
    this.photoChooser = photoChooser;
    this.shareImage = shareImage;
    this.shareImageButton = shareImageButton;
    this.shareLinkButton = shareLinkButton;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A break leaves the block past the return with id on the lookup that failed; later ids are
    // never tried.
    missingId: {
      id = R.id.button_bar;
      // findChildViewById returns whatever type the caller asks for, so a view with the right id
      // but an incompatible class throws ClassCastException on this assignment instead of reaching
      // the missing-id path.
      LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.choose_photo;
      LinearLayout choosePhoto = ViewBindings.findChildViewById(rootView, id);
      if (choosePhoto == null) {
        break missingId;
      }

      id = R.id.photo_chooser;
      FragmentContainerView photoChooser = ViewBindings.findChildViewById(rootView, id);
      if (photoChooser == null) {
        break missingId;
      }

      id = R.id.share_image;
      ImageView shareImage = ViewBindings.findChildViewById(rootView, id);
      if (shareImage == null) {
        break missingId;
      }

      id = R.id.share_image_button;
      FrameLayout shareImageButton = ViewBindings.findChildViewById(rootView, id);
      if (shareImageButton == null) {
        break missingId;
      }

      id = R.id.share_link_button;
      FrameLayout shareLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (shareLinkButton == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // All seven children exist by this point; the cast still throws ClassCastException if the
      // root is not a RelativeLayout.
      return new ShareCardBinding((RelativeLayout) rootView, buttonBar, choosePhoto, photoChooser,
          shareImage, shareImageButton, shareLinkButton, tabs);
    }
    // getResourceName gives the package:type/name form of the id, which the message appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ShareCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are generated for the root and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching but with the parent still lets it build layout params; attaching
    // is a separate addView, which throws a NullPointerException when attachToParent is true and
    // parent is null.
    View root = inflater.inflate(R.layout.activity_share_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
