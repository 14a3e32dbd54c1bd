/*
 * Wraps the fragment_planner_elevation layout as a RelativeLayout root with five required
 * children, among them an ElevationPlot, a SeekBar and a SurfaceSummaryView. inflate always leaves
 * attaching to addView and then calls bind. bind checks plot, plotTopper, seekBar, summary and
 * surfaceSummary in that order and throws on the first one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.maps.elevation.ElevationPlot;
import com.evdetor.mobile.views.SurfaceSummaryView;

import nl.snp.mobile.R;

public final class FragmentPlannerElevationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ElevationPlot plot;

  @NonNull
  public final LinearLayout plotTopper;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView summary;

  @NonNull
  public final SurfaceSummaryView surfaceSummary;

  /**
   * Only bind calls this, with every view already checked for null.
   */
  private FragmentPlannerElevationBinding(@NonNull RelativeLayout rootView,
      @NonNull ElevationPlot plot, @NonNull LinearLayout plotTopper, @NonNull SeekBar seekBar,
      @NonNull TextView summary, @NonNull SurfaceSummaryView surfaceSummary) {
    this.rootView = rootView;
    this.plot = plot;
    this.plotTopper = plotTopper;
    this.seekBar = seekBar;
    this.summary = summary;
    this.surfaceSummary = surfaceSummary;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlannerElevationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params for the root, while attachToRoot stays false. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_planner_elevation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlannerElevationBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the exception can name it.
    int id;
    missingId: {
      id = R.id.plot;
      // Searches the descendants of rootView only; a missing id gives null and leads to the break.
      ElevationPlot plot = ViewBindings.findChildViewById(rootView, R.id.plot);
      if (plot == null) {
        break missingId;
      }

      id = R.id.plotTopper;
      LinearLayout plotTopper = ViewBindings.findChildViewById(rootView, R.id.plotTopper);
      if (plotTopper == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, R.id.seekBar);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.summary;
      // If summary is missing, the three views already found are discarded and the exception names
      // summary.
      TextView summary = ViewBindings.findChildViewById(rootView, R.id.summary);
      if (summary == null) {
        break missingId;
      }

      id = R.id.surfaceSummary;
      SurfaceSummaryView surfaceSummary = ViewBindings.findChildViewById(rootView, R.id.surfaceSummary);
      if (surfaceSummary == null) {
        break missingId;
      }

      // The layout's root must be a RelativeLayout; any other type throws ClassCastException.
      return new FragmentPlannerElevationBinding((RelativeLayout) rootView, plot, plotTopper,
          seekBar, summary, surfaceSummary);
    }
    // Turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
