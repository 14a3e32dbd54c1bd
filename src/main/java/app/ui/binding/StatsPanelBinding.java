/*
 * Binds the stats panel's interval tabs, prev and next controls, loading shade and six stat values
 * to typed fields. Unlike the other bindings, its layout is inflated straight into an existing
 * parent, and bind then runs on that parent. As a result, the binding's root is the parent view
 * rather than a newly created one. bind resolves the thirteen ids in a fixed order and returns
 * only when all are present; the first missing id ends the search and is reported in the thrown
 * exception.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.view_stats (merged into StatsView): interval tabs, prev/next, the six stat cells and the loading shade.
 */
public final class StatsPanelBinding implements ViewBinding {
  /**
   * When the binding is built by inflate, this is the parent the layout was inflated into, not a
   * view created for this panel; it is typed View so bind needs no cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView career;

  @NonNull
  public final TextView year;

  @NonNull
  public final TextView month;

  @NonNull
  public final TextView week;

  @NonNull
  public final TextView prev;

  @NonNull
  public final TextView next;

  /**
   * Typed as a plain View, so any view type under R.id.v_stats_shade binds.
   */
  @NonNull
  public final View statsShade;

  @NonNull
  public final TextView rideCount;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView distance;

  @NonNull
  public final TextView eleGain;

  @NonNull
  public final TextView calories;

  @NonNull
  public final TextView photos;

  private StatsPanelBinding(@NonNull View rootView, @NonNull TextView career, @NonNull TextView year, @NonNull TextView month, @NonNull TextView week, @NonNull TextView prev, @NonNull TextView next, @NonNull View statsShade, @NonNull TextView rideCount, @NonNull TextView time, @NonNull TextView distance, @NonNull TextView eleGain, @NonNull TextView calories, @NonNull TextView photos) {
    this.rootView = rootView;
    this.career = career;
    this.year = year;
    this.month = month;
    this.week = week;
    this.prev = prev;
    this.next = next;
    this.statsShade = statsShade;
    this.rideCount = rideCount;
    this.time = time;
    this.distance = distance;
    this.eleGain = eleGain;
    this.calories = calories;
    this.photos = photos;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StatsPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatsPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passes true whatever attachToParent says, so the inflater always adds the layout's views to
    // parent; when attaching, inflate returns parent itself, and that is why bind runs on parent.
    inflater.inflate(R.layout.view_stats, parent, true);
    // bind searches every child of parent, so views added to parent before this call are searched
    // too; the first match for each id is the one bound.
    return bind(parent);
  }

  @NonNull
  public static StatsPanelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.v_career;
      // The generic findChildViewById takes its type, TextView, from the assignment, so a view of
      // another type under this id fails with ClassCastException rather than the missing-view
      // message.
      TextView career = ViewBindings.findChildViewById(rootView, id);
      if (career == null) {
        break missingId;
      }

      id = R.id.v_year;
      TextView year = ViewBindings.findChildViewById(rootView, id);
      if (year == null) {
        break missingId;
      }

      id = R.id.v_month;
      TextView month = ViewBindings.findChildViewById(rootView, id);
      if (month == null) {
        break missingId;
      }

      id = R.id.v_week;
      TextView week = ViewBindings.findChildViewById(rootView, id);
      if (week == null) {
        break missingId;
      }

      id = R.id.v_prev;
      TextView prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.v_next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.v_stats_shade;
      View statsShade = ViewBindings.findChildViewById(rootView, id);
      if (statsShade == null) {
        break missingId;
      }

      id = R.id.v_ride_count;
      TextView rideCount = ViewBindings.findChildViewById(rootView, id);
      if (rideCount == null) {
        break missingId;
      }

      id = R.id.v_time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.v_distance;
      TextView distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.v_ele_gain;
      TextView eleGain = ViewBindings.findChildViewById(rootView, id);
      if (eleGain == null) {
        break missingId;
      }

      id = R.id.v_calories;
      TextView calories = ViewBindings.findChildViewById(rootView, id);
      if (calories == null) {
        break missingId;
      }

      id = R.id.v_photos;
      TextView photos = ViewBindings.findChildViewById(rootView, id);
      if (photos == null) {
        break missingId;
      }

      // rootView is kept as given, with no cast, so any View subclass can serve as the root.
      return new StatsPanelBinding(rootView, career, year, month, week, prev, next, statsShade, rideCount, time, distance, eleGain, calories, photos);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
