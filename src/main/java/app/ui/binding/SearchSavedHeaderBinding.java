/*
 * Binds row_search_autocomplete_saved_header, a LinearLayout row holding two TextViews, remove and
 * title. The three-argument inflate builds the row and hands it to bind, which resolves remove,
 * then title, and throws a NullPointerException naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SearchSavedHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Uses the same remove id as the autocomplete item row, but here the view is typed as a
   * TextView; each binding casts to its own type, so each layout must keep its own class under
   * that id.
   */
  @NonNull
  public final TextView remove;

  @NonNull
  public final TextView title;

  private SearchSavedHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView remove,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.remove = remove;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchSavedHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the header row itself is returned and bound; attaching
    // follows only when asked.
    View root = inflater.inflate(R.layout.row_search_autocomplete_saved_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchSavedHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.remove;
      TextView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SearchSavedHeaderBinding((LinearLayout) rootView, remove, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
