/*
 * Binds the activity_radar_setup screen, a ScrollView holding two check boxes, a description text,
 * a learn-more text and pair and unpair buttons. Callers either inflate the layout, which then
 * calls bind, or call bind on a root they already have. bind checks the six ids in field order. On
 * the first absent one it throws a NullPointerException whose message carries that id's resource
 * name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class RadarSetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox cbAlign;

  @NonNull
  public final CheckBox cbAudio;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView learnMore;

  @NonNull
  public final Button pair;

  @NonNull
  public final Button unpair;

  private RadarSetupBinding(@NonNull ScrollView rootView, @NonNull CheckBox cbAlign,
      @NonNull CheckBox cbAudio, @NonNull TextView description, @NonNull TextView learnMore,
      @NonNull Button pair, @NonNull Button unpair) {
    this.rootView = rootView;
    this.cbAlign = cbAlign;
    this.cbAudio = cbAudio;
    this.description = description;
    this.learnMore = learnMore;
    this.pair = pair;
    this.unpair = unpair;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RadarSetupBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Each null result breaks out here with id set to the id just tried, so only the first missing
    // view is reported even if several are absent.
    missingId: {
      id = R.id.cb_align;
      CheckBox cbAlign = ViewBindings.findChildViewById(rootView, id);
      if (cbAlign == null) {
        break missingId;
      }

      id = R.id.cb_audio;
      CheckBox cbAudio = ViewBindings.findChildViewById(rootView, id);
      if (cbAudio == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.learn_more;
      TextView learnMore = ViewBindings.findChildViewById(rootView, id);
      if (learnMore == null) {
        break missingId;
      }

      id = R.id.pair;
      Button pair = ViewBindings.findChildViewById(rootView, id);
      if (pair == null) {
        break missingId;
      }

      id = R.id.unpair;
      Button unpair = ViewBindings.findChildViewById(rootView, id);
      if (unpair == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views; a root that is not a ScrollView fails
      // this cast with ClassCastException.
      return new RadarSetupBinding((ScrollView) rootView, cbAlign, cbAudio, description, learnMore,
          pair, unpair);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static RadarSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent and no attaching, so the root
    // gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadarSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets it generate layout params, and attaching
    // is done separately by addView; a true attachToParent with a null parent throws there.
    View root = inflater.inflate(R.layout.activity_radar_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
