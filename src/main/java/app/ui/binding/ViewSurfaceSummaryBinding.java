/*
 * Binds three TextViews from the view_surface_summary layout, which inflate adds straight into a
 * required parent. The binding's root is that parent, not a new view. bind casts nothing, so it
 * accepts any View whose descendants include surfacePaved, surfaceUnknown and surfaceUnpaved.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import java.util.Objects;

import nl.snp.mobile.R;

public final class ViewSurfaceSummaryBinding implements ViewBinding {
  /**
   * Typed as plain View because bind accepts any View as its root without casting.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView surfacePaved;

  @NonNull
  public final TextView surfaceUnknown;

  @NonNull
  public final TextView surfaceUnpaved;

  /**
   * Only bind calls this, after all three text views have been found.
   */
  private ViewSurfaceSummaryBinding(@NonNull View rootView, @NonNull TextView surfacePaved,
      @NonNull TextView surfaceUnknown, @NonNull TextView surfaceUnpaved) {
    this.rootView = rootView;
    this.surfacePaved = surfacePaved;
    this.surfaceUnknown = surfaceUnknown;
    this.surfaceUnpaved = surfaceUnpaved;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSurfaceSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails at once with a NullPointerException carrying "parent" when parent is null, before any
    // inflation.
    Objects.requireNonNull(parent, "parent");
    // With a non-null root and no attach flag, the inflater attaches the new views to parent. The
    // return value is not kept because the binding is built on parent.
    inflater.inflate(R.layout.view_surface_summary, parent);
    // bind searches all of parent's descendants. If parent already held a view with one of these
    // ids, that earlier view may be the one bound.
    return bind(parent);
  }

  @NonNull
  public static ViewSurfaceSummaryBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it names the first missing text view.
    int id;
    missingId: {
      id = R.id.surfacePaved;
      TextView surfacePaved = ViewBindings.findChildViewById(rootView, R.id.surfacePaved);
      if (surfacePaved == null) {
        break missingId;
      }

      id = R.id.surfaceUnknown;
      TextView surfaceUnknown = ViewBindings.findChildViewById(rootView, R.id.surfaceUnknown);
      if (surfaceUnknown == null) {
        break missingId;
      }

      id = R.id.surfaceUnpaved;
      TextView surfaceUnpaved = ViewBindings.findChildViewById(rootView, R.id.surfaceUnpaved);
      if (surfaceUnpaved == null) {
        break missingId;
      }

      // rootView is stored as given, with no cast, unlike the other bindings' roots.
      return new ViewSurfaceSummaryBinding(rootView, surfacePaved, surfaceUnknown, surfaceUnpaved);
    }
    // Converts the failed id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
