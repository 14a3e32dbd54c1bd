/*
 * Binds the label, input, underline and error text of a form field into one object. inflate puts
 * the layout's content into parent and binds parent, so the binding and the host view share the
 * same root. bind can also be used on a host that already contains the views. Lookups run in the
 * order label, input, line, error, and the first absent one is named in the exception.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.view_form_field (merged into FormFieldView): label, text input, underline and error text.
 */
public final class FormFieldBinding implements ViewBinding {
  /**
   * Left as a plain View because it is the host container, whatever its class.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final EditText input;

  /**
   * Declared as a plain View because only its presence is checked, so any view type may carry the
   * v_line id.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView error;

  private FormFieldBinding(@NonNull View rootView, @NonNull TextView label, @NonNull EditText input, @NonNull View line, @NonNull TextView error) {
    this.rootView = rootView;
    this.label = label;
    this.input = input;
    this.line = line;
    this.error = error;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The layout is a merge, so its views are always added to parent, which becomes the root.
   */
  @NonNull
  public static FormFieldBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    inflater.inflate(R.layout.view_form_field, parent);
    // bind receives parent instead of the inflater's return value, so lookups search parent's
    // whole subtree, including any views parent held before.
    return bind(parent);
  }

  @NonNull
  public static FormFieldBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.v_label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.v_input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.v_line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.v_error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      // rootView stays uncast, so any container type can host these four views.
      return new FormFieldBinding(rootView, label, input, line, error);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
