/*
 * Gives the report-user dialog typed access to its toolbar and the field holding the report text.
 * Either inflate overload creates the layout and hands its root to bind. bind requires both views
 * and wraps them with the root; otherwise it throws with the name of the first id not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.dialog_report_user: the toolbar with the report item and the text
 * of the report.
 */
public final class ReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the androidx Toolbar, so a platform android.widget.Toolbar under this id would fail
   * with ClassCastException when the lookup result is assigned.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final EditText vReportText;

  private ReportBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull EditText vReportText) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.vReportText = vReportText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReportBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent. The caller attaches getRoot() wherever it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the dialog's own root, not parent, is what bind receives.
    View root = inflater.inflate(R.layout.dialog_report_user, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReportBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.toolbar;
      // findChildViewById is generic, so the type comes from the assignment, and a type mismatch
      // shows up as ClassCastException here rather than as null.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.v_report_text;
      EditText vReportText = ViewBindings.findChildViewById(rootView, id);
      if (vReportText == null) {
        break missingId;
      }

      // Both views were found. The root must be a LinearLayout for this cast to succeed.
      return new ReportBinding((LinearLayout) rootView, toolbar, vReportText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
