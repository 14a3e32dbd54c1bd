/*
 * Turns R.layout.row_search_tray_result into typed fields for eleven child views under a
 * LinearLayout root. inflate creates the tree and passes its root to bind. bind can also be given
 * a root that was inflated elsewhere. bind looks each id up in a fixed order and either returns
 * the binding or throws, naming the first id missing. Fields are final, so each binding always
 * refers to the views of one inflated row.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.maps.elevation.ElevationPlot;

import nl.snp.mobile.R;

public final class RowSearchTrayResultBinding implements ViewBinding {
  /**
   * This is the view returned by getRoot. bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ElevationPlot plot;

  @NonNull
  public final ImageView profilePhoto;

  @NonNull
  public final TextView stats;

  @NonNull
  public final ImageView thumb1;

  @NonNull
  public final ImageView thumb2;

  @NonNull
  public final ImageView thumb3;

  @NonNull
  public final FrameLayout thumb3Container;

  @NonNull
  public final TextView thumb3ScrimText;

  @NonNull
  public final TextView timeInfo;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView username;

  /**
   * The constructor is private, so instances come only from bind, which supplies eleven views
   * already checked for null.
   */
  private RowSearchTrayResultBinding(@NonNull LinearLayout rootView, @NonNull ElevationPlot plot,
      @NonNull ImageView profilePhoto, @NonNull TextView stats, @NonNull ImageView thumb1,
      @NonNull ImageView thumb2, @NonNull ImageView thumb3,
      @NonNull FrameLayout thumb3Container, @NonNull TextView thumb3ScrimText,
      @NonNull TextView timeInfo, @NonNull TextView title, @NonNull TextView username) {
    this.rootView = rootView;
    this.plot = plot;
    this.profilePhoto = profilePhoto;
    this.stats = stats;
    this.thumb1 = thumb1;
    this.thumb2 = thumb2;
    this.thumb3 = thumb3;
    this.thumb3Container = thumb3Container;
    this.thumb3ScrimText = thumb3ScrimText;
    this.timeInfo = timeInfo;
    this.title = title;
    this.username = username;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * If attachToParent is true, parent must be non-null, or parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static RowSearchTrayResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed with attachToRoot false so layout params come from parent while the row's
    // own root is returned. Attaching happens only on request, just after this.
    View root = inflater.inflate(R.layout.row_search_tray_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each view is found by its own id anywhere under the root. bind does not check how the views
   * are nested, for example whether thumb3 actually sits inside thumb3Container.
   */
  @NonNull
  public static RowSearchTrayResultBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // A failed lookup exits this block with id still naming that view. For example, if thumb_2 and
    // title are both absent, the message names thumb_2 because it is checked first.
    missingId: {
      id = R.id.plot;
      // The lookup casts to the declared type. A view with this id but an unrelated class throws
      // ClassCastException instead of taking the missing-view path.
      ElevationPlot plot = ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.profilePhoto;
      ImageView profilePhoto = ViewBindings.findChildViewById(rootView, id);
      if (profilePhoto == null) {
        break missingId;
      }

      id = R.id.stats;
      TextView stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      id = R.id.thumb_1;
      ImageView thumb1 = ViewBindings.findChildViewById(rootView, id);
      if (thumb1 == null) {
        break missingId;
      }

      id = R.id.thumb_2;
      ImageView thumb2 = ViewBindings.findChildViewById(rootView, id);
      if (thumb2 == null) {
        break missingId;
      }

      id = R.id.thumb_3;
      ImageView thumb3 = ViewBindings.findChildViewById(rootView, id);
      if (thumb3 == null) {
        break missingId;
      }

      id = R.id.thumb_3_container;
      FrameLayout thumb3Container = ViewBindings.findChildViewById(rootView, id);
      if (thumb3Container == null) {
        break missingId;
      }

      id = R.id.thumb_3_scrim_text;
      TextView thumb3ScrimText = ViewBindings.findChildViewById(rootView, id);
      if (thumb3ScrimText == null) {
        break missingId;
      }

      id = R.id.timeInfo;
      TextView timeInfo = ViewBindings.findChildViewById(rootView, id);
      if (timeInfo == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The root is cast only here. A root that is not a LinearLayout passes all eleven lookups
      // and then throws ClassCastException.
      return new RowSearchTrayResultBinding((LinearLayout) rootView, plot, profilePhoto, stats,
          thumb1, thumb2, thumb3, thumb3Container, thumb3ScrimText, timeInfo, title, username);
    }
    // This line is reached only through a break, so id is the first missing view, resolved to its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
