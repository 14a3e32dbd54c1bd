/*
 * Binds the eight views of the view_poi layout to typed public fields. These are title, subtitle,
 * icon, a bottom LinearLayout and four Buttons. inflate differs from the other bindings: it always
 * inflates into the given parent and then binds the parent itself. bind works on any root view,
 * looking each child up by id and throwing, naming the first id that is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nl.snp.mobile.R;

public final class ViewPoiBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final Button edit;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final Button info;

  @NonNull
  public final Button move;

  @NonNull
  public final Button remove;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ViewPoiBinding(@NonNull View rootView, @NonNull LinearLayout bottom, @NonNull Button edit,
      @NonNull ImageView icon, @NonNull Button info, @NonNull Button move, @NonNull Button remove,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.edit = edit;
    this.icon = icon;
    this.info = info;
    this.move = move;
    this.remove = remove;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPoiBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // @NonNull is not enforced at runtime, so this explicit check rejects a null parent with the
    // message "parent" before inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing a non-null root with no attach flag attaches the inflated layout to parent.
    inflater.inflate(R.layout.view_poi, parent);
    // The parent is bound rather than the inflated result, so getRoot returns the parent and the
    // lookups search it for the children.
    return bind(parent);
  }

  @NonNull
  public static ViewPoiBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checked in order bottom, edit, icon, info, move, remove, subtitle, title. The error names
    // only the first one that is missing.
    missingId: {
      id = R.id.bottom;
      LinearLayout bottom = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.edit;
      Button edit = (Button) ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.info;
      Button info = (Button) ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.move;
      Button move = (Button) ViewBindings.findChildViewById(rootView, id);
      if (move == null) {
        break missingId;
      }

      id = R.id.remove;
      Button remove = (Button) ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is kept as a plain View with no cast, so a parent of any view type can be bound
      // when it holds all eight children.
      return new ViewPoiBinding(rootView, bottom, edit, icon, info, move, remove, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
