/*
 * Binds the tabs layout's TabLayout strip and the FrameLayout that holds the selected tab's
 * content. inflate builds the tree, optionally adds it to parent, and passes it to bind. bind
 * resolves tabs and then v_fragment_content, and returns only when both exist.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.tabs: the tab strip and the container of the selected tab's content.
 */
public final class TabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final FrameLayout vFragmentContent;

  private TabsBinding(@NonNull LinearLayout rootView, @NonNull TabLayout tabs,
      @NonNull FrameLayout vFragmentContent) {
    this.rootView = rootView;
    this.tabs = tabs;
    this.vFragmentContent = vFragmentContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is used only for layout params here; attachment, when asked, happens in the
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tabs;
      TabLayout tabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.v_fragment_content;
      FrameLayout vFragmentContent = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (vFragmentContent == null) {
        break missingId;
      }

      // Reached only after both views were found; the root must be a LinearLayout for the cast to
      // hold.
      return new TabsBinding((LinearLayout) rootView, tabs, vFragmentContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If both ids are absent, the message names tabs, the first one checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
