/*
 * Binds row_search_autocomplete_item, a FrameLayout row with two ImageViews (remove, typeIcon) and
 * two TextViews (title, subtitle). The three-argument inflate creates the row and passes it to
 * bind. bind looks the children up in the order remove, subtitle, title, typeIcon and either
 * returns a binding with every field set or throws naming the first absent id.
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

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SearchAutocompleteItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView remove;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView typeIcon;

  private SearchAutocompleteItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView remove,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull ImageView typeIcon) {
    this.rootView = rootView;
    this.remove = remove;
    this.subtitle = subtitle;
    this.title = title;
    this.typeIcon = typeIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchAutocompleteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the row, which bind needs as its root, while
    // the parent still shapes the layout params; passing attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.row_search_autocomplete_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchAutocompleteItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If remove exists but subtitle and title do not, the break happens with id set to subtitle,
      // so only that id is reported.
      id = R.id.remove;
      ImageView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.typeIcon;
      ImageView typeIcon = ViewBindings.findChildViewById(rootView, id);
      if (typeIcon == null) {
        break missingId;
      }

      return new SearchAutocompleteItemBinding((FrameLayout) rootView, remove, subtitle, title,
          typeIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
