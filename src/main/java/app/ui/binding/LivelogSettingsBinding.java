/*
 * Holds the live log sheet's three buttons and its update text, for code that already has the
 * inflated view. bind is the only way to create a binding. It looks up toggle, settings, share and
 * update in that order, stops at the first absent one, and on success wraps the root together with
 * all four views.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The live log sheet (dialog_live_log). Has no inflate method: the dialog inflates the layout and
 * binds its root, which must be a LinearLayout.
 */
public final class LivelogSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as Button, so a view of another type under the toggle id fails when the lookup result
   * is assigned.
   */
  @NonNull
  public final Button toggle;

  @NonNull
  public final Button settings;

  @NonNull
  public final Button share;

  @NonNull
  public final TextView update;

  private LivelogSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button toggle,
      @NonNull Button settings, @NonNull Button share, @NonNull TextView update) {
    this.rootView = rootView;
    this.toggle = toggle;
    this.settings = settings;
    this.share = share;
    this.update = update;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The first absent view is reported by name.
   */
  @NonNull
  public static LivelogSettingsBinding bind(@NonNull View rootView) {
    // id is declared outside the block, so the error path after it can read whichever id was tried
    // last.
    int id;
    // Any break skips the constructor call and lands on the error path below.
    missingId: {
      id = R.id.toggle;
      Button toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.settings;
      Button settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.share;
      Button share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.update;
      TextView update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed.
      return new LivelogSettingsBinding((LinearLayout) rootView, toggle, settings, share, update);
    }
    // getResourceName can itself throw Resources.NotFoundException if the id is not known to these
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
