/*
 * Wraps the view_trsp_cell_elevation layout as a LinearLayout root holding a nested
 * DisclosureBinding, an ElevationPlot, a SeekBar and a SurfaceSummaryView. inflate passes the new
 * tree to bind. bind first finds the disclosureContainer view and builds the nested binding from
 * it, then finds the remaining three views. All lookups must succeed before the outer binding is
 * constructed.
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

public final class ViewTrspCellElevationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds a binding object rather than a view; it is created in bind from the view with id
   * disclosureContainer.
   */
  @NonNull
  public final DisclosureBinding disclosure;

  @NonNull
  public final ElevationPlot plot;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final SurfaceSummaryView surfaceSummary;

  /**
   * Only bind calls this, after the container has been found and its nested binding built.
   */
  private ViewTrspCellElevationBinding(@NonNull LinearLayout rootView,
      @NonNull DisclosureBinding disclosure, @NonNull ElevationPlot plot,
      @NonNull SeekBar seekBar, @NonNull SurfaceSummaryView surfaceSummary) {
    this.rootView = rootView;
    this.disclosure = disclosure;
    this.plot = plot;
    this.seekBar = seekBar;
    this.surfaceSummary = surfaceSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTrspCellElevationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the root layout params while attachToRoot stays false. addView below needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_trsp_cell_elevation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTrspCellElevationBinding bind(@NonNull View rootView) {
    // Holds the id in progress, so the message names the first missing view.
    int id;
    missingId: {
      id = R.id.disclosureContainer;
      // The container is looked up as a plain View, and only its presence is checked here.
      View disclosureContainer = ViewBindings.findChildViewById(rootView, R.id.disclosureContainer);
      if (disclosureContainer == null) {
        break missingId;
      }
      // Built before plot, seekBar and surfaceSummary are looked up, so this call runs even when
      // one of those later lookups fails.
      DisclosureBinding disclosure = DisclosureBinding.bind(disclosureContainer);

      id = R.id.plot;
      ElevationPlot plot = ViewBindings.findChildViewById(rootView, R.id.plot);
      if (plot == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, R.id.seekBar);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.surfaceSummary;
      SurfaceSummaryView surfaceSummary = ViewBindings.findChildViewById(rootView, R.id.surfaceSummary);
      if (surfaceSummary == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ViewTrspCellElevationBinding((LinearLayout) rootView, disclosure, plot, seekBar,
          surfaceSummary);
    }
    // Example: with the container present but seekBar missing, the message names seekBar's
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
