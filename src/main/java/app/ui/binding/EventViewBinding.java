/*
 * Binds the child views of an event card into one object. inflate adds the layout into the given
 * parent and then binds that parent, so the binding's root is the parent itself rather than a new
 * view. bind can also be called on its own for a container that already holds these children. It
 * checks the seven ids in a fixed order and throws on the first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.view_event, merged into EventView: photo, name, date, place, description with its more/less toggle, and the join button.
 */
public final class EventViewBinding implements ViewBinding {
  /**
   * Typed as View rather than a layout class, because it is whatever container the views were
   * bound from, such as the parent passed to inflate.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView location;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView more;

  @NonNull
  public final Button join;

  private EventViewBinding(@NonNull View rootView, @NonNull ImageView photo, @NonNull TextView title, @NonNull TextView date, @NonNull TextView location, @NonNull TextView description, @NonNull TextView more, @NonNull Button join) {
    this.rootView = rootView;
    this.photo = photo;
    this.title = title;
    this.date = date;
    this.location = location;
    this.description = description;
    this.more = more;
    this.join = join;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static EventViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // This guard makes a null parent fail at once with the message parent, before any inflation
    // work is done.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument form attaches the inflated content to parent, which is why parent, and not
    // the return value, is passed to bind.
    inflater.inflate(R.layout.view_event, parent);
    return bind(parent);
  }

  @NonNull
  public static EventViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.photo;
      ImageView photo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // more is looked up after description and before join. If it is missing, id holds R.id.more
      // when the block is left.
      id = R.id.more;
      TextView more = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.join;
      Button join = (Button) ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
        break missingId;
      }

      // No cast is applied to the root, so any view that contains all seven ids can back this
      // binding.
      return new EventViewBinding(rootView, photo, title, date, location, description, more, join);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
