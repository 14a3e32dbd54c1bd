/*
 * Gives typed access to a card's description, image, info list and title views under a root view
 * of any type. bind looks the four ids up in that order. On the first one that is absent it throws
 * a NullPointerException carrying the id's resource name; otherwise it builds the binding around
 * the root it was given.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class InfoCardBinding implements ViewBinding {
  /**
   * Declared as plain View, so unlike the other bindings no cast is applied and bind accepts a
   * root of any view type.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView image;

  @NonNull
  public final LinearLayout infoList;

  @NonNull
  public final TextView title;

  private InfoCardBinding(@NonNull View rootView, @NonNull TextView description,
      @NonNull ImageView image, @NonNull LinearLayout infoList, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.image = image;
    this.infoList = infoList;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A break here carries id out of the block, where it is turned into a readable name for the
    // error.
    missingId: {
      id = R.id.v_description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.v_image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.v_info_list;
      LinearLayout infoList = ViewBindings.findChildViewById(rootView, id);
      if (infoList == null) {
        break missingId;
      }

      id = R.id.v_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new InfoCardBinding(rootView, description, image, infoList, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
