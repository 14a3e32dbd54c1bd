/*
 * Gives typed access to the user search screen's text field, show-code button and result
 * RecyclerView. Either inflate overload builds the tree and passes its root to bind. bind resolves
 * the three ids in the order search, show_code, v_list and stops at the first one that is absent.
 * The one-argument inflate uses no parent and never attaches, so the caller places the returned
 * root itself.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.fragment_user_search: the user search field, the show-my-code button and the result list (v_list, which FollowListFragment fills).
 */
public final class SearchListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText search;

  @NonNull
  public final Button showCode;

  /**
   * Looked up under the id v_list, so the field name and the layout id differ and bind must follow
   * any change to the id.
   */
  @NonNull
  public final RecyclerView list;

  private SearchListBinding(@NonNull LinearLayout rootView, @NonNull EditText search, @NonNull Button showCode, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.search = search;
    this.showCode = showCode;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no layout params to apply, so root layout attributes that
    // depend on a parent take effect only once the caller adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_user_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.search;
      EditText search = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.show_code;
      Button showCode = (Button) ViewBindings.findChildViewById(rootView, id);
      if (showCode == null) {
        break missingId;
      }

      id = R.id.v_list;
      RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Reached only after all three lookups returned non-null; the cast requires the layout root
      // to be a LinearLayout.
      return new SearchListBinding((LinearLayout) rootView, search, showCode, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying the resource name; for example, when only the list
    // is absent, the name ends in id/v_list.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
