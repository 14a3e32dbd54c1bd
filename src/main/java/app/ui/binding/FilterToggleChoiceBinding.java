/*
 * Wraps a filter choice whose layout is a single TextView, so the binding has no child fields and
 * getRoot returns that TextView. inflate optionally attaches it to parent before bind wraps it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import nl.snp.mobile.R;

/**
 * Holds R.layout.filter_toggle_choice: one selectable choice of a filter, a bare TextView.
 */
public final class FilterToggleChoiceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private FilterToggleChoiceBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterToggleChoiceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated detached, so the TextView itself is returned and not parent.
    View root = inflater.inflate(R.layout.filter_toggle_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterToggleChoiceBinding bind(@NonNull View rootView) {
    // No lookup is done here. The only check is this cast, which throws ClassCastException when
    // the root is not a TextView.
    return new FilterToggleChoiceBinding((TextView) rootView);
  }
}
