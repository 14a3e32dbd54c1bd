package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Binds routing_tools, the planner's tools tab (RoutingToolsFragment): a FrameLayout root holding
 * the tool list.
 */
public final class RoutingToolsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView vToolList;

  private RoutingToolsBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView vToolList) {
    this.rootView = rootView;
    this.vToolList = vToolList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoutingToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.routing_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoutingToolsBinding bind(@NonNull View rootView) {
    int id = R.id.v_tool_list;
    RecyclerView vToolList = ViewBindings.findChildViewById(rootView, id);
    if (vToolList == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new RoutingToolsBinding((FrameLayout) rootView, vToolList);
  }
}
