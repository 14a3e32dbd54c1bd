/*
 * Wraps an already built view tree with a LinearLayout root and gives typed access to eleven child
 * views. There is no inflate method, so the caller must create the tree and pass its root to bind.
 * bind finds each child by ID in field order and throws with the resource name of the first one
 * that is absent. Otherwise it hands all eleven views to the private constructor, whose fields are
 * final and set once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class CueViewBinding implements ViewBinding {
  /**
   * getRoot returns this as a LinearLayout, the same type bind casts the incoming root to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout cueCollapsed;

  @NonNull
  public final RelativeLayout cueFull;

  @NonNull
  public final ImageView dismiss;

  @NonNull
  public final ImageView dismissCollapsed;

  @NonNull
  public final TextView distance;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView iconCollapsed;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView noteCollapsed;

  @NonNull
  public final ImageView repeat;

  @NonNull
  public final TextView routeBack;

  /**
   * Private, so instances come only from bind, which passes a non-null view for every parameter.
   */
  private CueViewBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout cueCollapsed, @NonNull RelativeLayout cueFull,
      @NonNull ImageView dismiss, @NonNull ImageView dismissCollapsed, @NonNull TextView distance,
      @NonNull ImageView icon, @NonNull ImageView iconCollapsed, @NonNull TextView note,
      @NonNull TextView noteCollapsed, @NonNull ImageView repeat, @NonNull TextView routeBack) {
    this.rootView = rootView;
    this.cueCollapsed = cueCollapsed;
    this.cueFull = cueFull;
    this.dismiss = dismiss;
    this.dismissCollapsed = dismissCollapsed;
    this.distance = distance;
    this.icon = icon;
    this.iconCollapsed = iconCollapsed;
    this.note = note;
    this.noteCollapsed = noteCollapsed;
    this.repeat = repeat;
    this.routeBack = routeBack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CueViewBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the code after the block can still read the last ID
    // tried.
    int id;
    // Every failed lookup breaks out of this block. The block itself ends in a return, so the code
    // after it runs only after a break.
    missingId: {
      // Lookups run in field order. If cue_collapsed and icon are both absent, the message names
      // cue_collapsed, because the first break ends the search.
      id = R.id.cue_collapsed;
      RelativeLayout cueCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (cueCollapsed == null) {
        break missingId;
      }

      id = R.id.cue_full;
      RelativeLayout cueFull = ViewBindings.findChildViewById(rootView, id);
      if (cueFull == null) {
        break missingId;
      }

      id = R.id.dismiss;
      // ViewBindings.findChildViewById is generic, so a view with this ID but a different class
      // fails with ClassCastException on assignment, not with the missing-view message.
      ImageView dismiss = ViewBindings.findChildViewById(rootView, id);
      if (dismiss == null) {
        break missingId;
      }

      id = R.id.dismiss_collapsed;
      ImageView dismissCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (dismissCollapsed == null) {
        break missingId;
      }

      id = R.id.distance;
      TextView distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.icon_collapsed;
      ImageView iconCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (iconCollapsed == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.note_collapsed;
      TextView noteCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (noteCollapsed == null) {
        break missingId;
      }

      id = R.id.repeat;
      ImageView repeat = ViewBindings.findChildViewById(rootView, id);
      if (repeat == null) {
        break missingId;
      }

      id = R.id.route_back;
      TextView routeBack = ViewBindings.findChildViewById(rootView, id);
      if (routeBack == null) {
        break missingId;
      }

      // The cast comes last, so a missing child is reported before a wrong root type would be.
      return new CueViewBinding((LinearLayout) rootView, cueCollapsed, cueFull, dismiss,
          dismissCollapsed, distance, icon, iconCollapsed, note, noteCollapsed, repeat, routeBack);
    }
    // getResourceName turns the numeric ID into its package:type/entry form for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
