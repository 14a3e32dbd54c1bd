/*
 * Wraps an existing view with a LinearLayout root and exposes a status TextView and a
 * MenuGridView. Only bind is offered: it finds v_ble_status, then v_tool_list, and throws a
 * NullPointerException naming the first id it cannot find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdetor.mobile.activity.recording.MenuGridView;

import nl.snp.mobile.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecordingToolsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView vBleStatus;

  /**
   * Typed as MenuGridView; a view of another class under v_tool_list fails with ClassCastException
   * during bind rather than with the missing-view error.
   */
  @NonNull
  public final MenuGridView vToolList;

  private RecordingToolsBinding(@NonNull LinearLayout rootView, @NonNull TextView vBleStatus,
      @NonNull MenuGridView vToolList) {
    this.rootView = rootView;
    this.vBleStatus = vBleStatus;
    this.vToolList = vToolList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordingToolsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.v_ble_status;
      TextView vBleStatus = ViewBindings.findChildViewById(rootView, id);
      if (vBleStatus == null) {
        break missingId;
      }

      id = R.id.v_tool_list;
      MenuGridView vToolList = ViewBindings.findChildViewById(rootView, id);
      if (vToolList == null) {
        break missingId;
      }

      // The root cast means a root that is not a LinearLayout throws ClassCastException even when
      // both children exist.
      return new RecordingToolsBinding((LinearLayout) rootView, vBleStatus, vToolList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
