/*
 * Gives the statistics histogram panel typed access to its title, breakdown text, data-type
 * spinner and the three nested views that hold the bars. inflate creates the layout without a
 * parent, adds it to parent only when asked, and passes the created root to bind. bind resolves
 * six ids in a fixed order, from the title down to the bar container. It either returns a binding
 * holding all six views or throws, naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.view_stats_histogram (merged into StatsHistogramView): title, breakdown hint, data-type spinner and the scrolling row of bars.
 */
public final class HistogramPanelBinding implements ViewBinding {
  /**
   * Kept as a plain View, because bind stores the root without casting it.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView histogramTitle;

  @NonNull
  public final TextView histogramBreakdown;

  @NonNull
  public final Spinner histogramTypeSpinner;

  /**
   * Found as a HorizontalScrollView. The sizer and the bar container are looked up right after it.
   */
  @NonNull
  public final HorizontalScrollView histogramBarScroller;

  /**
   * A FrameLayout found by the histogram_bar_sizer id. Only its presence and type are checked.
   */
  @NonNull
  public final FrameLayout histogramBarSizer;

  /**
   * The LinearLayout for the row of bars. It is the last lookup, so it is reached only when the
   * other five exist.
   */
  @NonNull
  public final LinearLayout histogramBarContainer;

  private HistogramPanelBinding(@NonNull View rootView, @NonNull TextView histogramTitle, @NonNull TextView histogramBreakdown, @NonNull Spinner histogramTypeSpinner, @NonNull HorizontalScrollView histogramBarScroller, @NonNull FrameLayout histogramBarSizer, @NonNull LinearLayout histogramBarContainer) {
    this.rootView = rootView;
    this.histogramTitle = histogramTitle;
    this.histogramBreakdown = histogramBreakdown;
    this.histogramTypeSpinner = histogramTypeSpinner;
    this.histogramBarScroller = histogramBarScroller;
    this.histogramBarSizer = histogramBarSizer;
    this.histogramBarContainer = histogramBarContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HistogramPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached panel. A null parent means the root's layout attributes are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistogramPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false keeps the return value as the panel's root rather than parent, and bind
    // relies on that.
    View root = inflater.inflate(R.layout.view_stats_histogram, parent, false);
    // A true flag needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistogramPanelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.histogram_title;
      TextView histogramTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (histogramTitle == null) {
        break missingId;
      }

      id = R.id.histogram_breakdown;
      TextView histogramBreakdown = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (histogramBreakdown == null) {
        break missingId;
      }

      id = R.id.histogram_type_spinner;
      // The spinner is cast to the platform Spinner class, so a spinner from another class
      // hierarchy under this id fails with ClassCastException.
      Spinner histogramTypeSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (histogramTypeSpinner == null) {
        break missingId;
      }

      // The scroller, sizer and container are looked up one after another. If the sizer is
      // missing, for example, id holds R.id.histogram_bar_sizer and the container is never
      // searched.
      id = R.id.histogram_bar_scroller;
      HorizontalScrollView histogramBarScroller = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (histogramBarScroller == null) {
        break missingId;
      }

      id = R.id.histogram_bar_sizer;
      FrameLayout histogramBarSizer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (histogramBarSizer == null) {
        break missingId;
      }

      id = R.id.histogram_bar_container;
      LinearLayout histogramBarContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (histogramBarContainer == null) {
        break missingId;
      }

      // rootView is not cast, unlike the LinearLayout-rooted bindings, so the panel root may be
      // any view type.
      return new HistogramPanelBinding(rootView, histogramTitle, histogramBreakdown, histogramTypeSpinner, histogramBarScroller, histogramBarSizer, histogramBarContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
