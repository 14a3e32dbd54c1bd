/*
 * Wraps the views of the elevation page so callers reach them through typed final fields instead
 * of repeated lookups. inflate creates the layout detached from any parent, adds it to parent
 * afterwards if asked, and hands the new root to bind. bind looks up each child by id in a fixed
 * order and either returns a complete binding or throws. Because every field is final, a binding
 * keeps the same view references for its whole life.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.maps.elevation.ElevationHighlightsLayer;
import com.evdetor.mobile.maps.elevation.ElevationPlot;

import nl.snp.mobile.R;

/**
 * Binds fragment_trsp_elevation, the surfaces page: the profile plot with its highlights layer,
 * the summary text and the previous/next buttons. All five are required.
 */
public final class ElevationBinding implements ViewBinding {
  /**
   * The root is kept as a LinearLayout because bind casts it to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ElevationHighlightsLayer highlightsLayer;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ElevationPlot plot;

  @NonNull
  public final ImageButton previousButton;

  @NonNull
  public final TextView textView;

  private ElevationBinding(@NonNull LinearLayout rootView,
      @NonNull ElevationHighlightsLayer highlightsLayer, @NonNull ImageButton nextButton,
      @NonNull ElevationPlot plot, @NonNull ImageButton previousButton,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.highlightsLayer = highlightsLayer;
    this.nextButton = nextButton;
    this.plot = plot;
    this.previousButton = previousButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ElevationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent can still supply layout params, and the inflater returns the
    // layout's own root rather than parent, which is the view bind needs.
    View root = inflater.inflate(R.layout.fragment_trsp_elevation, parent, false);
    // When attachToParent is true, parent has to be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ElevationBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump straight to the shared error path with id
    // still holding the absent view's id. For example, if plot is missing, id equals R.id.plot,
    // and previousButton and textView are never looked up.
    missingId: {
      id = R.id.highlightsLayer;
      ElevationHighlightsLayer highlightsLayer = ViewBindings.findChildViewById(rootView, id);
      if (highlightsLayer == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.plot;
      ElevationPlot plot = ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.previousButton;
      ImageButton previousButton = ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The cast then requires the root to be a
      // LinearLayout, so another root type fails here with ClassCastException.
      return new ElevationBinding((LinearLayout) rootView, highlightsLayer, nextButton, plot,
          previousButton, textView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // message says which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
