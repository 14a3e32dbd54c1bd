/*
 * Binds the seven views of the fragment_trsp_climbs layout to typed public fields. These are an
 * ElevationPlot, an ElevationHighlightsLayer, four ImageButtons and a status TextView. inflate
 * builds the layout unattached, adds it to the parent on request, then calls bind. bind looks up
 * each view by id in a fixed order and returns a binding only when all seven exist. Otherwise it
 * throws, naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdetor.mobile.maps.elevation.ElevationHighlightsLayer;
import com.evdetor.mobile.maps.elevation.ElevationPlot;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nl.snp.mobile.R;

public final class TrspClimbsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton climbsButton;

  @NonNull
  public final ImageButton descentsButton;

  @NonNull
  public final ElevationHighlightsLayer highlights;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ElevationPlot plot;

  @NonNull
  public final ImageButton prevButton;

  @NonNull
  public final TextView statusText;

  private TrspClimbsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton climbsButton,
      @NonNull ImageButton descentsButton, @NonNull ElevationHighlightsLayer highlights,
      @NonNull ImageButton nextButton, @NonNull ElevationPlot plot,
      @NonNull ImageButton prevButton, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.climbsButton = climbsButton;
    this.descentsButton = descentsButton;
    this.highlights = highlights;
    this.nextButton = nextButton;
    this.plot = plot;
    this.prevButton = prevButton;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrspClimbsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so bind receives the layout root. A null parent
    // with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_trsp_climbs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrspClimbsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Order of checks: climbsButton, descentsButton, highlights, nextButton, plot, prevButton,
    // statusText. The first null ends the search, so only that id appears in the error.
    missingId: {
      id = R.id.climbsButton;
      ImageButton climbsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (climbsButton == null) {
        break missingId;
      }

      id = R.id.descentsButton;
      ImageButton descentsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (descentsButton == null) {
        break missingId;
      }

      id = R.id.highlights;
      // The cast to ElevationHighlightsLayer throws ClassCastException if the view under this id
      // has a different type. A missing view produces the NullPointerException below instead.
      ElevationHighlightsLayer highlights = (ElevationHighlightsLayer) ViewBindings.findChildViewById(rootView, id);
      if (highlights == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.plot;
      ElevationPlot plot = (ElevationPlot) ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.prevButton;
      ImageButton prevButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only after all seven views are found. A root that is not a LinearLayout fails this
      // cast.
      return new TrspClimbsBinding((LinearLayout) rootView, climbsButton, descentsButton,
          highlights, nextButton, plot, prevButton, statusText);
    }
    // getResourceName gives the readable resource name for the message. An id with no name throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
