/*
 * Binds a histogram bar and its title under one host view. Both inflate overloads attach the
 * layout to the given parent and then bind what the inflater returns. bind checks the bar before
 * its title and throws with the name of the first id that is not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.view_stats_histogram_bar (merged into StatsHistogramBar): the bar and its title.
 */
public final class HistogramBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Only its presence is checked and it is not cast, so any view type may carry the histogram_bar
   * id.
   */
  @NonNull
  public final View histogramBar;

  @NonNull
  public final TextView histogramBarTitle;

  private HistogramBarBinding(@NonNull View rootView, @NonNull View histogramBar, @NonNull TextView histogramBarTitle) {
    this.rootView = rootView;
    this.histogramBar = histogramBar;
    this.histogramBarTitle = histogramBarTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent; the attachToParent value passed here is not read by the overload
   * it calls.
   */
  @NonNull
  public static HistogramBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistogramBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // A merge layout can only be inflated into its parent, so it is always attached.
    View root = inflater.inflate(R.layout.view_stats_histogram_bar, parent, true);
    // Because attachToRoot is true and parent is non-null, the inflater returns parent. That makes
    // parent both what is bound and what getRoot later returns.
    return bind(root);
  }

  @NonNull
  public static HistogramBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.histogram_bar;
      View histogramBar = ViewBindings.findChildViewById(rootView, id);
      if (histogramBar == null) {
        break missingId;
      }

      id = R.id.histogram_bar_title;
      // The title is cast to TextView and the bar is not, so a title id placed on another view
      // type fails with ClassCastException.
      TextView histogramBarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (histogramBarTitle == null) {
        break missingId;
      }

      // Both lookups have succeeded at this point, and the host root is stored without a cast.
      return new HistogramBarBinding(rootView, histogramBar, histogramBarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
