/*
 * Holds typed references to the four child views of the view_context_tool_list layout and to its
 * RelativeLayout root. A caller can use inflate, which builds the layout and passes the new root
 * to bind. A caller can also pass an existing root straight to bind. bind resolves each child by
 * ID and builds the holder only when all four are present; otherwise it throws.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class ContextToolListBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed from View to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottomBar;

  @NonNull
  public final TextView buttonDone;

  @NonNull
  public final TextView title;

  @NonNull
  public final RecyclerView toolList;

  private ContextToolListBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bottomBar, @NonNull TextView buttonDone, @NonNull TextView title,
      @NonNull RecyclerView toolList) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.buttonDone = buttonDone;
    this.title = title;
    this.toolList = toolList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContextToolListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes inflate return the layout's own root instead of the
    // parent, while the parent still supplies layout params. bind needs that root, so attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.view_context_tool_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContextToolListBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before it searches, so a break leaves id naming the first missing view.
    // The checks run in a fixed order and stop at the first failure.
    missingId: {
      id = R.id.bottomBar;
      RelativeLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.buttonDone;
      TextView buttonDone = ViewBindings.findChildViewById(rootView, id);
      if (buttonDone == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolList;
      RecyclerView toolList = ViewBindings.findChildViewById(rootView, id);
      if (toolList == null) {
        break missingId;
      }

      // The root cast runs only after every child was found. A root of another type fails here
      // with ClassCastException.
      return new ContextToolListBinding((RelativeLayout) rootView, bottomBar, buttonDone, title,
          toolList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
