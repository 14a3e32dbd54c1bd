/*
 * Inflates fragment_troute_show_details and binds five views under a RelativeLayout root: a
 * FloatingActionButton, a TabLayout, a LinearLayout and two FragmentContainerViews. inflate hands
 * the new root to bind, which resolves the five views by id in a fixed order. bind either returns
 * an immutable holder or throws naming the first absent view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import nl.snp.mobile.R;

public final class TrouteDetailsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton backButton;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final LinearLayout bottomSheet;

  /**
   * Both FragmentContainerViews are only located here; this binding does not add or manage any
   * fragments in them.
   */
  @NonNull
  public final FragmentContainerView contentFragment;

  @NonNull
  public final FragmentContainerView mapFragment;

  private TrouteDetailsBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton backButton, @NonNull TabLayout tabLayout,
      @NonNull LinearLayout bottomSheet, @NonNull FragmentContainerView contentFragment,
      @NonNull FragmentContainerView mapFragment) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.tabLayout = tabLayout;
    this.bottomSheet = bottomSheet;
    this.contentFragment = contentFragment;
    this.mapFragment = mapFragment;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrouteDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so bind receives this layout's own root. Attaching is then done by
    // hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_troute_show_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrouteDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id at the failed lookup. For example, if buttonBackDetails and tabs exist
    // but trspDetailsBottom does not, the third lookup breaks with id equal to
    // R.id.trspDetailsBottom.
    missingId: {
      id = R.id.buttonBackDetails;
      FloatingActionButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.trspDetailsBottom;
      LinearLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.trspDetailsContent;
      FragmentContainerView contentFragment = ViewBindings.findChildViewById(rootView, id);
      if (contentFragment == null) {
        break missingId;
      }

      id = R.id.trspDetailsMap;
      FragmentContainerView mapFragment = ViewBindings.findChildViewById(rootView, id);
      if (mapFragment == null) {
        break missingId;
      }

      // The RelativeLayout cast comes last, so a wrong root type is detected only after all five
      // lookups succeed.
      return new TrouteDetailsBinding((RelativeLayout) rootView, backButton, tabLayout, bottomSheet,
          contentFragment, mapFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
