/*
 * Binds the views of the fragment_edit_finish layout, including a SurfaceSummaryView, to typed
 * public fields. inflate builds the layout unattached, adds it to the parent if requested, then
 * calls bind. bind resolves the four children by id in order and throws, naming the first id it
 * could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdetor.mobile.views.SurfaceSummaryView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nl.snp.mobile.R;

public final class EditFinishBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout navigate;

  @NonNull
  public final FrameLayout save;

  @NonNull
  public final TextView summary;

  @NonNull
  public final SurfaceSummaryView surfaceSummary;

  private EditFinishBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout navigate,
      @NonNull FrameLayout save, @NonNull TextView summary,
      @NonNull SurfaceSummaryView surfaceSummary) {
    this.rootView = rootView;
    this.navigate = navigate;
    this.save = save;
    this.summary = summary;
    this.surfaceSummary = surfaceSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditFinishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attachment step is done separately so that the returned root is always the inflated
    // layout. A null parent with attachToParent true throws on addView.
    View root = inflater.inflate(R.layout.fragment_edit_finish, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditFinishBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The ids are checked in order navigate, save, summary, surfaceSummary. If save and summary
    // are both missing, only save is reported.
    missingId: {
      id = R.id.navigate;
      FrameLayout navigate = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (navigate == null) {
        break missingId;
      }

      id = R.id.save;
      FrameLayout save = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.surfaceSummary;
      SurfaceSummaryView surfaceSummary = (SurfaceSummaryView) ViewBindings.findChildViewById(rootView, id);
      if (surfaceSummary == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even though every
      // child was found.
      return new EditFinishBinding((LinearLayout) rootView, navigate, save, summary,
          surfaceSummary);
    }
    // The resource name gives the message a readable id in place of the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
