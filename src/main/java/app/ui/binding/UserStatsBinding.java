/*
 * Binds the stats histogram screen's views: an interval TabLayout, a row holding prev and next
 * image buttons, a StatsIntervalView and a StatsHistogramView. inflate builds the tree, optionally
 * attaches it, and passes the root to bind. bind resolves interval_tabs, prev_next, prev, next,
 * v_user_stats_interval and v_user_stats_histogram in that order. A binding exists only when all
 * six are found; otherwise the first missing id is named in the exception.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdetor.mobile.views.StatsHistogramView;
import com.evdetor.mobile.views.StatsIntervalView;
import com.google.android.material.tabs.TabLayout;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.fragment_stats_histogram: interval tabs, prev/next stepping, the interval summary and the histogram.
 */
public final class UserStatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout intervalTabs;

  /**
   * The row that holds the stepping buttons; prev and next are looked up from the root, so bind
   * does not require them to sit inside it.
   */
  @NonNull
  public final LinearLayout prevNext;

  @NonNull
  public final ImageButton prev;

  @NonNull
  public final ImageButton next;

  @NonNull
  public final StatsIntervalView vUserStatsInterval;

  @NonNull
  public final StatsHistogramView vUserStatsHistogram;

  private UserStatsBinding(@NonNull LinearLayout rootView, @NonNull TabLayout intervalTabs, @NonNull LinearLayout prevNext, @NonNull ImageButton prev, @NonNull ImageButton next, @NonNull StatsIntervalView vUserStatsInterval, @NonNull StatsHistogramView vUserStatsHistogram) {
    this.rootView = rootView;
    this.intervalTabs = intervalTabs;
    this.prevNext = prevNext;
    this.prev = prev;
    this.next = next;
    this.vUserStatsInterval = vUserStatsInterval;
    this.vUserStatsHistogram = vUserStatsHistogram;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the caller adds the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserStatsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent only supplies layout params here; the addView below attaches the view when asked, so
    // passing true for attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_stats_histogram, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserStatsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.interval_tabs;
      // Checked first, so a layout missing all six views reports interval_tabs.
      TabLayout intervalTabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
      if (intervalTabs == null) {
        break missingId;
      }

      id = R.id.prev_next;
      LinearLayout prevNext = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (prevNext == null) {
        break missingId;
      }

      id = R.id.prev;
      ImageButton prev = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.next;
      ImageButton next = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.v_user_stats_interval;
      // The cast needs the view under this id to be a StatsIntervalView; any other type throws
      // ClassCastException instead of the missing-view error.
      StatsIntervalView vUserStatsInterval = (StatsIntervalView) ViewBindings.findChildViewById(rootView, id);
      if (vUserStatsInterval == null) {
        break missingId;
      }

      id = R.id.v_user_stats_histogram;
      StatsHistogramView vUserStatsHistogram = (StatsHistogramView) ViewBindings.findChildViewById(rootView, id);
      if (vUserStatsHistogram == null) {
        break missingId;
      }

      // Reached with all six views non-null; the root must be a LinearLayout for the cast to hold.
      return new UserStatsBinding((LinearLayout) rootView, intervalTabs, prevNext, prev, next, vUserStatsInterval, vUserStatsHistogram);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, with next absent, interval_tabs, prev_next and prev resolve, and the message
    // names a resource ending in id/next.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
