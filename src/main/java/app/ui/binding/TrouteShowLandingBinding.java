/*
 * Binds the two children of the fragment_troute_show_landing layout: a bottom LinearLayout and a
 * photo RecyclerView. inflate builds the layout unattached, optionally adds it to the parent, and
 * hands it to bind. bind resolves both views by id or throws, naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nl.snp.mobile.R;

public final class TrouteShowLandingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout vLandingBottom;

  @NonNull
  public final RecyclerView vLandingPhotos;

  private TrouteShowLandingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout vLandingBottom, @NonNull RecyclerView vLandingPhotos) {
    this.rootView = rootView;
    this.vLandingBottom = vLandingBottom;
    this.vLandingPhotos = vLandingPhotos;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrouteShowLandingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view as the layout root rather than the
    // parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_troute_show_landing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrouteShowLandingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // v_landing_bottom is checked before v_landing_photos. If both are absent, the error names
    // v_landing_bottom.
    missingId: {
      id = R.id.v_landing_bottom;
      LinearLayout vLandingBottom = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (vLandingBottom == null) {
        break missingId;
      }

      id = R.id.v_landing_photos;
      RecyclerView vLandingPhotos = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (vLandingPhotos == null) {
        break missingId;
      }

      // Both lookups succeeded here. The root must be a LinearLayout, or the cast throws
      // ClassCastException.
      return new TrouteShowLandingBinding((LinearLayout) rootView, vLandingBottom, vLandingPhotos);
    }
    // Turns the failing numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
