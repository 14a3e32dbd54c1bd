/*
 * Wraps the row_search_list_result layout as a FrameLayout root with six required children: four
 * TextViews, a FrameLayout and an ImageView. inflate passes the new tree to bind, which checks
 * locality, menu, summary, thumb, timeInfo and title in that order. The binding is built only when
 * all six are found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class RowSearchListResultBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView locality;

  @NonNull
  public final FrameLayout menu;

  @NonNull
  public final TextView summary;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView timeInfo;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, with every argument already checked for null.
   */
  private RowSearchListResultBinding(@NonNull FrameLayout rootView, @NonNull TextView locality,
      @NonNull FrameLayout menu, @NonNull TextView summary, @NonNull ImageView thumb,
      @NonNull TextView timeInfo, @NonNull TextView title) {
    this.rootView = rootView;
    this.locality = locality;
    this.menu = menu;
    this.summary = summary;
    this.thumb = thumb;
    this.timeInfo = timeInfo;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSearchListResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout params for the row's root, and attachToRoot stays false so that
    // addView below controls attaching. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.row_search_list_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSearchListResultBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it holds the id of the missing view.
    int id;
    missingId: {
      id = R.id.locality;
      // Searches rootView's descendants; null means no view with that id and leads to the break.
      TextView locality = ViewBindings.findChildViewById(rootView, R.id.locality);
      if (locality == null) {
        break missingId;
      }

      id = R.id.menu;
      FrameLayout menu = ViewBindings.findChildViewById(rootView, R.id.menu);
      if (menu == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, R.id.summary);
      if (summary == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, R.id.thumb);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.timeInfo;
      TextView timeInfo = ViewBindings.findChildViewById(rootView, R.id.timeInfo);
      if (timeInfo == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException.
      return new RowSearchListResultBinding((FrameLayout) rootView, locality, menu, summary, thumb,
          timeInfo, title);
    }
    // Example: when thumb is missing, locality, menu and summary are found first, and the message
    // then names thumb's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
