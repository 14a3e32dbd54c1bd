/*
 * Binds a segment row's thumbnail, title, best time and effort count to typed fields. Either
 * inflate overload builds the tree and hands the root to bind. bind resolves thumbnail, title,
 * best_time and total_efforts in that order and returns only when all four are present; otherwise
 * it throws with the first missing id. The fields are public and final, so callers set text and
 * images on them directly for as long as they hold the binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.view_segment: a segment's thumbnail and title, its best time and effort count.
 */
public final class SegmentViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView bestTime;

  @NonNull
  public final TextView totalEfforts;

  private SegmentViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView thumbnail, @NonNull TextView title, @NonNull TextView bestTime, @NonNull TextView totalEfforts) {
    this.rootView = rootView;
    this.thumbnail = thumbnail;
    this.title = title;
    this.bestTime = bestTime;
    this.totalEfforts = totalEfforts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SegmentViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the row is neither attached nor given parent layout
    // params; attaching it is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SegmentViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_segment, parent, false);
    // Callers that pass true for attachToParent must also pass a non-null parent, since the view
    // is added to it here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SegmentViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.thumbnail;
      ImageView thumbnail = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.best_time;
      TextView bestTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bestTime == null) {
        break missingId;
      }

      id = R.id.total_efforts;
      TextView totalEfforts = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalEfforts == null) {
        break missingId;
      }

      // All four lookups have succeeded at this point; the layout root must be a LinearLayout for
      // the cast to hold.
      return new SegmentViewBinding((LinearLayout) rootView, thumbnail, title, bestTime, totalEfforts);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
