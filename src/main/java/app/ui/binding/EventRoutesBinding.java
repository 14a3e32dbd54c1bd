/*
 * Gives the screen that lists an event's routes typed access to its event card, list and empty
 * view. Both inflate overloads end in bind, which finds the three children in order and builds the
 * binding only when all three exist. The single-argument form inflates without a parent and
 * returns a detached tree.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdetor.mobile.views.EventView;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.fragment_event_routes: the event card above the event's route list and its empty view.
 */
public final class EventRoutesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EventView eventView;

  @NonNull
  public final ListView list;

  @NonNull
  public final FrameLayout empty;

  private EventRoutesBinding(@NonNull LinearLayout rootView, @NonNull EventView eventView, @NonNull ListView list, @NonNull FrameLayout empty) {
    this.rootView = rootView;
    this.eventView = eventView;
    this.list = list;
    this.empty = empty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent with false means the root's layout attributes are not resolved against any
   * container, and the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static EventRoutesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EventRoutesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_event_routes, parent, false);
    // parent must be non-null on this path, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EventRoutesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.event_view;
      EventView eventView = (EventView) ViewBindings.findChildViewById(rootView, id);
      if (eventView == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.empty;
      FrameLayout empty = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose top view has another type fails with
      // ClassCastException even when all children are present.
      return new EventRoutesBinding((LinearLayout) rootView, eventView, list, empty);
    }
    // The message names the resource rather than its number. If list is the view not found, the
    // name ends in id/list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
