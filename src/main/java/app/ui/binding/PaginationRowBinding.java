/*
 * Binds row_search_list_pagination, a LinearLayout row with previous and next text views and a
 * spacer view, to typed fields. Only the three-argument inflate is offered, so callers choose the
 * parent and whether to attach. bind resolves the three ids in order and throws on the first one
 * missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PaginationRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so any widget class under bottomSpacer binds without a cast failure.
   */
  @NonNull
  public final View bottomSpacer;

  @NonNull
  public final TextView nextButton;

  @NonNull
  public final TextView prevButton;

  private PaginationRowBinding(@NonNull LinearLayout rootView, @NonNull View bottomSpacer,
      @NonNull TextView nextButton, @NonNull TextView prevButton) {
    this.rootView = rootView;
    this.bottomSpacer = bottomSpacer;
    this.nextButton = nextButton;
    this.prevButton = prevButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaginationRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the row itself; the parent provides layout params
    // and, when attachToParent is true, must be non-null for the addView below.
    View root = inflater.inflate(R.layout.row_search_list_pagination, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaginationRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bottomSpacer;
      View bottomSpacer = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpacer == null) {
        break missingId;
      }

      id = R.id.nextButton;
      TextView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // Checked last, so if both nextButton and prevButton are missing the message names
      // nextButton.
      id = R.id.prevButton;
      TextView prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      return new PaginationRowBinding((LinearLayout) rootView, bottomSpacer, nextButton, prevButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
