/*
 * Binds the search filter layout's title, filter container and reset and save buttons to typed
 * fields after inflation. inflate builds the view tree and hands its root to bind. bind looks up
 * each required view by id in a fixed order and either returns a fully populated binding or
 * throws, naming the first id it could not find. Every field is final and set once in the private
 * constructor, so a binding always refers to one tree.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.search_filters: the title, the filter views, and the reset and save buttons.
 */
public final class SearchFiltersBinding implements ViewBinding {
  /**
   * This is the root that bind received; bind casts it to LinearLayout, so a layout whose root is
   * another view type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout filters;

  @NonNull
  public final Button reset;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView title;

  private SearchFiltersBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout filters, @NonNull Button reset, @NonNull Button save, @NonNull TextView title) {
    this.rootView = rootView;
    this.filters = filters;
    this.reset = reset;
    this.save = save;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchFiltersBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false here lets the inflater use parent only to build layout params; the root is
    // attached, if asked, by the addView below.
    View root = inflater.inflate(R.layout.search_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchFiltersBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.filters;
      LinearLayout filters = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.reset;
      Button reset = (Button) ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = (Button) ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SearchFiltersBinding((LinearLayout) rootView, filters, reset, save, title);
    }
    // getResourceName turns the id left in id into its full resource name; for example, when
    // filters was found but reset was not, the name ends in id/reset.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
