/*
 * Binds one range filter row: a label TextView and a Material RangeSlider. inflate builds the row,
 * optionally adds it to parent, and passes it to bind. bind resolves label and then slider, and
 * returns a binding only if both exist. There is no single-argument inflate, so callers must pass
 * a parent or null explicitly.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.RangeSlider;

import nl.snp.mobile.R;

/**
 * Holds R.layout.searches_range_filter: one Explore range filter, a summary label over a two-thumb
 * slider whose positions index the filter's steps.
 */
public final class SearchesRangeFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final RangeSlider slider;

  private SearchesRangeFilterBinding(@NonNull LinearLayout rootView, @NonNull TextView label,
      @NonNull RangeSlider slider) {
    this.rootView = rootView;
    this.label = label;
    this.slider = slider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchesRangeFilterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.searches_range_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchesRangeFilterBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the code after the labelled block can report which view was
    // missing.
    int id;
    missingId: {
      id = R.id.label;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.slider;
      // The cast requires the view under R.id.slider to be a RangeSlider; any other type throws
      // ClassCastException instead of the missing-view error.
      RangeSlider slider = (RangeSlider) ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      return new SearchesRangeFilterBinding((LinearLayout) rootView, label, slider);
    }
    // Reached only through a break; when every lookup succeeds, the method returns inside the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
