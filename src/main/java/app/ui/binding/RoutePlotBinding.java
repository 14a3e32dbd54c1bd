/*
 * Binds the fragment_route_plot layout, a LinearLayout holding an ElevationPlot, a
 * SurfaceSummaryView, a seek bar, a summary text, three image buttons, a topper layout and a
 * spacer view. inflate creates the tree and passes its root to bind, which also works on a root
 * created elsewhere. bind resolves all nine ids in field order, and the first missing one ends the
 * search with a NullPointerException naming it. Only after every lookup succeeds is the root cast
 * and the binding built.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.maps.elevation.ElevationPlot;
import com.evdetor.mobile.views.SurfaceSummaryView;

import nl.snp.mobile.R;

public final class RoutePlotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton configTop;

  @NonNull
  public final ImageButton eleCollapse;

  @NonNull
  public final ImageButton eleExpand;

  @NonNull
  public final ElevationPlot plot;

  @NonNull
  public final LinearLayout plotTopper;

  @NonNull
  public final SeekBar seekBar;

  /**
   * Typed as plain View, so whatever view class the layout uses for this id is accepted.
   */
  @NonNull
  public final View smallModeBottomSpacer;

  @NonNull
  public final TextView summary;

  @NonNull
  public final SurfaceSummaryView surfaceSummary;

  /**
   * Private; instances come only from bind, which has confirmed that each of these nine views is
   * present.
   */
  private RoutePlotBinding(@NonNull LinearLayout rootView, @NonNull ImageButton configTop,
      @NonNull ImageButton eleCollapse, @NonNull ImageButton eleExpand,
      @NonNull ElevationPlot plot, @NonNull LinearLayout plotTopper, @NonNull SeekBar seekBar,
      @NonNull View smallModeBottomSpacer, @NonNull TextView summary,
      @NonNull SurfaceSummaryView surfaceSummary) {
    this.rootView = rootView;
    this.configTop = configTop;
    this.eleCollapse = eleCollapse;
    this.eleExpand = eleExpand;
    this.plot = plot;
    this.plotTopper = plotTopper;
    this.seekBar = seekBar;
    this.smallModeBottomSpacer = smallModeBottomSpacer;
    this.summary = summary;
    this.surfaceSummary = surfaceSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoutePlotBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A null result breaks out of this block past the return, leaving id as the id just looked up;
    // that is the id named in the exception below.
    missingId: {
      id = R.id.configTop;
      ImageButton configTop = ViewBindings.findChildViewById(rootView, id);
      if (configTop == null) {
        break missingId;
      }

      id = R.id.eleCollapse;
      ImageButton eleCollapse = ViewBindings.findChildViewById(rootView, id);
      if (eleCollapse == null) {
        break missingId;
      }

      id = R.id.eleExpand;
      ImageButton eleExpand = ViewBindings.findChildViewById(rootView, id);
      if (eleExpand == null) {
        break missingId;
      }

      id = R.id.plot;
      ElevationPlot plot = ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.plotTopper;
      LinearLayout plotTopper = ViewBindings.findChildViewById(rootView, id);
      if (plotTopper == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.smallModeBottomSpacer;
      View smallModeBottomSpacer = ViewBindings.findChildViewById(rootView, id);
      if (smallModeBottomSpacer == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.surfaceSummary;
      SurfaceSummaryView surfaceSummary = ViewBindings.findChildViewById(rootView, id);
      if (surfaceSummary == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException even though every
      // child was found.
      return new RoutePlotBinding((LinearLayout) rootView, configTop, eleCollapse, eleExpand, plot,
          plotTopper, seekBar, smallModeBottomSpacer, summary, surfaceSummary);
    }
    // getResourceName gives the full package:type/name form of the id, which is clearer in the
    // error than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static RoutePlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so it can supply layout params; attaching happens via addView
    // below, which throws a NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_route_plot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
