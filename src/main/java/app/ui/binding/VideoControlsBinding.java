/*
 * Binds an existing view tree whose root is a LinearLayout, exposing two ImageButtons and two
 * SeekBars as final fields. There is no inflate here, so the tree has to come from the caller and
 * be passed to bind. bind finds each control by id and builds the binding only when all four are
 * present.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class VideoControlsBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final ImageButton playPause;

  @NonNull
  public final SeekBar seek;

  @NonNull
  public final SeekBar speedSeek;

  /**
   * Only bind calls this, with all four controls already checked for null.
   */
  private VideoControlsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton close,
      @NonNull ImageButton playPause, @NonNull SeekBar seek, @NonNull SeekBar speedSeek) {
    this.rootView = rootView;
    this.close = close;
    this.playPause = playPause;
    this.seek = seek;
    this.speedSeek = speedSeek;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoControlsBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the exception can name the first missing control.
    int id;
    missingId: {
      // The ids carry a v_ prefix that the field names lack. A failure message therefore shows the
      // resource name, such as "id/v_seek", not the field name seek.
      id = R.id.v_close;
      // Searches below rootView only; rootView itself is never matched.
      ImageButton close = ViewBindings.findChildViewById(rootView, R.id.v_close);
      if (close == null) {
        break missingId;
      }

      id = R.id.v_playpause;
      ImageButton playPause = ViewBindings.findChildViewById(rootView, R.id.v_playpause);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.v_seek;
      SeekBar seek = ViewBindings.findChildViewById(rootView, R.id.v_seek);
      if (seek == null) {
        break missingId;
      }

      id = R.id.v_speed_seek;
      SeekBar speedSeek = ViewBindings.findChildViewById(rootView, R.id.v_speed_seek);
      if (speedSeek == null) {
        break missingId;
      }

      // The root passed to bind must be a LinearLayout, or this cast throws ClassCastException.
      return new VideoControlsBinding((LinearLayout) rootView, close, playPause, seek, speedSeek);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
