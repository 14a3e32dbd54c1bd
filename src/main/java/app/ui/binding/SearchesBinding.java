/*
 * Binds the fragment_searches layout, a FrameLayout root that holds seventeen required views.
 * Among them are three RecyclerViews, a TabLayout, a CoordinatorLayout and a
 * FragmentContainerView. inflate builds the tree without attaching, adds it to the parent only on
 * request, and passes the root to bind. bind finds each child by ID in field declaration order and
 * breaks to a shared error path on the first absence. Only after every child is found does it cast
 * the root and call the private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import nl.snp.mobile.R;

public final class SearchesBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot with the FrameLayout type that bind casts to.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout autocompleteContainer;

  @NonNull
  public final RecyclerView autocompleteRecyclerView;

  @NonNull
  public final TabLayout autocompleteTabs;

  @NonNull
  public final LinearLayout bottomSheet;

  /**
   * Views nested inside this container still get fields of their own, because every lookup
   * searches the whole tree under the root.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final LinearLayout filtersContainer;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final FrameLayout listErrorContainer;

  @NonNull
  public final RecyclerView listRecyclerView;

  @NonNull
  public final TextView loadingMessage;

  /**
   * Only the container view is held here; the binding gives no access to a fragment placed inside
   * it.
   */
  @NonNull
  public final FragmentContainerView mapFragment;

  @NonNull
  public final Button search;

  @NonNull
  public final FrameLayout shadeView;

  @NonNull
  public final ImageView trayDraggle;

  @NonNull
  public final FrameLayout trayErrorContainer;

  @NonNull
  public final RecyclerView trayRecyclerView;

  @NonNull
  public final TextView trayTitle;

  /**
   * The parameter order mirrors the lookup order in bind. With several LinearLayouts, FrameLayouts
   * and RecyclerViews, mismatched arguments of the same type would compile unnoticed.
   */
  private SearchesBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout autocompleteContainer,
      @NonNull RecyclerView autocompleteRecyclerView, @NonNull TabLayout autocompleteTabs,
      @NonNull LinearLayout bottomSheet, @NonNull CoordinatorLayout coordinator,
      @NonNull LinearLayout filtersContainer, @NonNull LinearLayout listContainer,
      @NonNull FrameLayout listErrorContainer, @NonNull RecyclerView listRecyclerView,
      @NonNull TextView loadingMessage, @NonNull FragmentContainerView mapFragment,
      @NonNull Button search, @NonNull FrameLayout shadeView, @NonNull ImageView trayDraggle,
      @NonNull FrameLayout trayErrorContainer, @NonNull RecyclerView trayRecyclerView,
      @NonNull TextView trayTitle) {
    this.rootView = rootView;
    this.autocompleteContainer = autocompleteContainer;
    this.autocompleteRecyclerView = autocompleteRecyclerView;
    this.autocompleteTabs = autocompleteTabs;
    this.bottomSheet = bottomSheet;
    this.coordinator = coordinator;
    this.filtersContainer = filtersContainer;
    this.listContainer = listContainer;
    this.listErrorContainer = listErrorContainer;
    this.listRecyclerView = listRecyclerView;
    this.loadingMessage = loadingMessage;
    this.mapFragment = mapFragment;
    this.search = search;
    this.shadeView = shadeView;
    this.trayDraggle = trayDraggle;
    this.trayErrorContainer = trayErrorContainer;
    this.trayRecyclerView = trayRecyclerView;
    this.trayTitle = trayTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the new root rather than the parent, and the parent still
    // supplies layout params. Attaching happens only below.
    View root = inflater.inflate(R.layout.fragment_searches, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchesBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it still holds the ID that was not found.
    int id;
    missingId: {
      // Example: if both list_recycler_view and tray_title are absent, id stops at
      // list_recycler_view, the ninth lookup, and tray_title is never searched.
      id = R.id.autocomplete_container;
      LinearLayout autocompleteContainer = ViewBindings.findChildViewById(rootView, id);
      if (autocompleteContainer == null) {
        break missingId;
      }

      id = R.id.autocomplete_recycler_view;
      RecyclerView autocompleteRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (autocompleteRecyclerView == null) {
        break missingId;
      }

      id = R.id.autocomplete_tabs;
      // The lookup is generic, so a view with this ID that is not a TabLayout fails with
      // ClassCastException on assignment, not with the missing-view message.
      TabLayout autocompleteTabs = ViewBindings.findChildViewById(rootView, id);
      if (autocompleteTabs == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      LinearLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.coordinator;
      // Searched under the FrameLayout root like the rest, so the root must contain this view
      // rather than be it.
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      id = R.id.filters_container;
      LinearLayout filtersContainer = ViewBindings.findChildViewById(rootView, id);
      if (filtersContainer == null) {
        break missingId;
      }

      id = R.id.list_container;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.list_error_container;
      FrameLayout listErrorContainer = ViewBindings.findChildViewById(rootView, id);
      if (listErrorContainer == null) {
        break missingId;
      }

      id = R.id.list_recycler_view;
      RecyclerView listRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (listRecyclerView == null) {
        break missingId;
      }

      id = R.id.loading_message;
      TextView loadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (loadingMessage == null) {
        break missingId;
      }

      id = R.id.mapFragment;
      // Like every lookup here, a null result jumps straight to the error path and skips the
      // remaining IDs.
      FragmentContainerView mapFragment = ViewBindings.findChildViewById(rootView, id);
      if (mapFragment == null) {
        break missingId;
      }

      id = R.id.search;
      Button search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.shade_view;
      FrameLayout shadeView = ViewBindings.findChildViewById(rootView, id);
      if (shadeView == null) {
        break missingId;
      }

      id = R.id.tray_draggle;
      ImageView trayDraggle = ViewBindings.findChildViewById(rootView, id);
      if (trayDraggle == null) {
        break missingId;
      }

      id = R.id.tray_error_container;
      FrameLayout trayErrorContainer = ViewBindings.findChildViewById(rootView, id);
      if (trayErrorContainer == null) {
        break missingId;
      }

      id = R.id.tray_recycler_view;
      RecyclerView trayRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (trayRecyclerView == null) {
        break missingId;
      }

      id = R.id.tray_title;
      TextView trayTitle = ViewBindings.findChildViewById(rootView, id);
      if (trayTitle == null) {
        break missingId;
      }

      // Positional arguments must match the constructor exactly. Four LinearLayouts, three
      // FrameLayouts, three RecyclerViews and two TextViews could be swapped without a compile
      // error.
      return new SearchesBinding((FrameLayout) rootView, autocompleteContainer,
          autocompleteRecyclerView, autocompleteTabs, bottomSheet, coordinator, filtersContainer,
          listContainer, listErrorContainer, listRecyclerView, loadingMessage, mapFragment, search,
          shadeView, trayDraggle, trayErrorContainer, trayRecyclerView, trayTitle);
    }
    // getResourceName converts the numeric ID into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; a missing view always ends in this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
