/*
 * Turns R.layout.fragment_recycler_with_empty into typed fields for six child views under a
 * FrameLayout root. inflate creates the tree and passes its root to bind. bind looks up each id in
 * order and throws, naming the first one missing. Only the three-argument inflate exists here, so
 * callers always state a parent and an attach flag.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class FragmentRecyclerWithEmptyBinding implements ViewBinding {
  /**
   * This is the view returned by getRoot. bind fills it by casting the root it was given, not by
   * an id lookup.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView text;

  @NonNull
  public final LinearLayout vEmpty;

  @NonNull
  public final FrameLayout vInProgressAnchor;

  @NonNull
  public final RecyclerView vList;

  /**
   * The constructor is private, so the only source of instances is bind, which passes it six views
   * already known to be non-null.
   */
  private FragmentRecyclerWithEmptyBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView icon, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView text,
      @NonNull LinearLayout vEmpty, @NonNull FrameLayout vInProgressAnchor,
      @NonNull RecyclerView vList) {
    this.rootView = rootView;
    this.icon = icon;
    this.swipeRefresh = swipeRefresh;
    this.text = text;
    this.vEmpty = vEmpty;
    this.vInProgressAnchor = vInProgressAnchor;
    this.vList = vList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * If attachToParent is true, parent must be non-null, or parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentRecyclerWithEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed with attachToRoot false so layout params come from parent while the layout
    // root itself is still returned and then handed to bind.
    View root = inflater.inflate(R.layout.fragment_recycler_with_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order decides what is reported when several ids are absent. For example, if both
   * text and vList are gone, the message names text because its check comes first.
   */
  @NonNull
  public static FragmentRecyclerWithEmptyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // A break leaves this block with id still set to the failing lookup. Only success on all six
    // views reaches the return.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.v_empty;
      LinearLayout vEmpty = ViewBindings.findChildViewById(rootView, id);
      if (vEmpty == null) {
        break missingId;
      }

      id = R.id.v_in_progress_anchor;
      FrameLayout vInProgressAnchor = ViewBindings.findChildViewById(rootView, id);
      if (vInProgressAnchor == null) {
        break missingId;
      }

      id = R.id.v_list;
      RecyclerView vList = ViewBindings.findChildViewById(rootView, id);
      if (vList == null) {
        break missingId;
      }

      // The root is cast only here. A root that is not a FrameLayout passes every lookup and then
      // throws ClassCastException.
      return new FragmentRecyclerWithEmptyBinding((FrameLayout) rootView, icon, swipeRefresh, text,
          vEmpty, vInProgressAnchor, vList);
    }
    // This line is reached only through a break, so id is the first missing view, resolved to its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
