/*
 * Wraps an existing view and exposes six StatsInternalStatView children for calories, distance,
 * elevation gain, photos, ride count and time. bind finds them by id in that order and throws a
 * NullPointerException naming the first id it cannot resolve. The root stays a plain View, so no
 * cast constrains its class. Every field of a built instance is non-null, since the private
 * constructor runs only after all six lookups succeed.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;

import com.evdetor.mobile.views.StatsInternalStatView;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class StatsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final StatsInternalStatView calories;

  @NonNull
  public final StatsInternalStatView distance;

  /**
   * Bound from the id v_ele_gain; the other fields also drop the v_ prefix (calories from
   * v_calories, rideCount from v_ride_count), so search the layout by id rather than by field
   * name.
   */
  @NonNull
  public final StatsInternalStatView elevationGain;

  @NonNull
  public final StatsInternalStatView photos;

  @NonNull
  public final StatsInternalStatView rideCount;

  @NonNull
  public final StatsInternalStatView time;

  private StatsBinding(@NonNull View rootView, @NonNull StatsInternalStatView calories,
      @NonNull StatsInternalStatView distance, @NonNull StatsInternalStatView elevationGain,
      @NonNull StatsInternalStatView photos, @NonNull StatsInternalStatView rideCount,
      @NonNull StatsInternalStatView time) {
    this.rootView = rootView;
    this.calories = calories;
    this.distance = distance;
    this.elevationGain = elevationGain;
    this.photos = photos;
    this.rideCount = rideCount;
    this.time = time;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StatsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // All six lookups expect the same class; a different widget under one of these ids throws
      // ClassCastException at its lookup instead of producing the missing-view message.
      id = R.id.v_calories;
      StatsInternalStatView calories = ViewBindings.findChildViewById(rootView, id);
      if (calories == null) {
        break missingId;
      }

      id = R.id.v_distance;
      StatsInternalStatView distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.v_ele_gain;
      StatsInternalStatView elevationGain = ViewBindings.findChildViewById(rootView, id);
      if (elevationGain == null) {
        break missingId;
      }

      id = R.id.v_photos;
      StatsInternalStatView photos = ViewBindings.findChildViewById(rootView, id);
      if (photos == null) {
        break missingId;
      }

      id = R.id.v_ride_count;
      StatsInternalStatView rideCount = ViewBindings.findChildViewById(rootView, id);
      if (rideCount == null) {
        break missingId;
      }

      id = R.id.v_time;
      StatsInternalStatView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      return new StatsBinding(rootView, calories, distance, elevationGain, photos, rideCount, time);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
