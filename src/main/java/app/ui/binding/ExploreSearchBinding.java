/*
 * Gives the explore search bar typed access to its back and search icons, its text field and its
 * clear button. inflate builds the layout without attaching it, adds it to parent only on request,
 * and passes the new root to bind. bind resolves the four ids in order and returns a binding only
 * when every one is found; otherwise it throws with the name of the missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.explore_search: the back and search icons, the text field and its clear button.
 */
public final class ExploreSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final ImageView clear;

  @NonNull
  public final EditText input;

  @NonNull
  public final ImageView searchIcon;

  private ExploreSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView back, @NonNull ImageView clear, @NonNull EditText input, @NonNull ImageView searchIcon) {
    this.rootView = rootView;
    this.back = back;
    this.clear = clear;
    this.input = input;
    this.searchIcon = searchIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExploreSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false here, so the inflater returns the bar's own root; attaching to parent
    // is a separate step below.
    View root = inflater.inflate(R.layout.explore_search, parent, false);
    // attachToParent true needs a non-null parent, because the view is added with addView after
    // inflation rather than by the inflater.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExploreSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.back;
      ImageView back = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.clear;
      ImageView clear = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      // The resource id search_icon maps to the field searchIcon. Renaming the id in the layout
      // means changing this lookup as well.
      id = R.id.search_icon;
      ImageView searchIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      // After the four lookups pass, the root still has to be a LinearLayout for this cast to
      // succeed.
      return new ExploreSearchBinding((LinearLayout) rootView, back, clear, input, searchIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
