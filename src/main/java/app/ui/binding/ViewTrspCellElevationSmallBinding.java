/*
 * Turns R.layout.view_trsp_cell_elevation_small into typed fields for an ElevationPlot, a SeekBar
 * and a SurfaceSummaryView under a LinearLayout root. inflate creates the tree and hands the root
 * to bind. bind checks the three ids in order and either returns the binding or throws, naming the
 * first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.maps.elevation.ElevationPlot;
import com.evdetor.mobile.views.SurfaceSummaryView;

import nl.snp.mobile.R;

public final class ViewTrspCellElevationSmallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ElevationPlot plot;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final SurfaceSummaryView surfaceSummary;

  /**
   * The constructor is private, so it is reached only from bind after all three lookups have
   * returned non-null views.
   */
  private ViewTrspCellElevationSmallBinding(@NonNull LinearLayout rootView,
      @NonNull ElevationPlot plot, @NonNull SeekBar seekBar,
      @NonNull SurfaceSummaryView surfaceSummary) {
    this.rootView = rootView;
    this.plot = plot;
    this.seekBar = seekBar;
    this.surfaceSummary = surfaceSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * If attachToParent is true, parent must be non-null, or parent.addView throws
   * NullPointerException. Passing parent with false still lets the inflater take layout params
   * from it.
   */
  @NonNull
  public static ViewTrspCellElevationSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_trsp_cell_elevation_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * R.id.plot is also used by RowSearchTrayResultBinding. Each binding searches only under the
   * root it is given, so the shared id does not mix views between layouts.
   */
  @NonNull
  public static ViewTrspCellElevationSmallBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // A failed lookup breaks out with id still set. For example, if seekBar is missing,
    // surfaceSummary is never searched and the message names the seekBar id.
    missingId: {
      id = R.id.plot;
      ElevationPlot plot = ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.surfaceSummary;
      SurfaceSummaryView surfaceSummary = ViewBindings.findChildViewById(rootView, id);
      if (surfaceSummary == null) {
        break missingId;
      }

      // The root is cast only here. A root that is not a LinearLayout passes all three lookups and
      // then throws ClassCastException.
      return new ViewTrspCellElevationSmallBinding((LinearLayout) rootView, plot, seekBar,
          surfaceSummary);
    }
    // This line is reached only through a break, so id is the first missing view, resolved to its
    // full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
