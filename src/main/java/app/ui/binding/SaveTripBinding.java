/*
 * Binds the fragment_save_trip layout: a FrameLayout root with eighteen required child views,
 * among them form fields, spinners, buttons, a progress bar and a custom scroll view. inflate
 * builds the layout detached, attaches it only on request, and then delegates to bind. bind
 * resolves every child by ID in a fixed order. It either returns a fully populated holder or
 * throws with the resource name of the first absent view. Fields are final and set once in the
 * private constructor, so a binding never changes which views it points to.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.views.FormFieldView;
import com.evdetor.mobile.views.FormSpinnerView;
import com.evdetor.mobile.views.ScrollPastScrollView;

import nl.snp.mobile.R;

public final class SaveTripBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot with the FrameLayout type that bind casts to.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout deleteButton;

  @NonNull
  public final FormFieldView description;

  @NonNull
  public final FormSpinnerView gear;

  @NonNull
  public final Button photosButton;

  @NonNull
  public final TextView photosText;

  @NonNull
  public final FormFieldView publish;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final ScrollPastScrollView scrollView;

  @NonNull
  public final TextView summary;

  @NonNull
  public final FormFieldView title;

  @NonNull
  public final TextView uploadDescription;

  @NonNull
  public final ImageView uploadErrorIcon;

  @NonNull
  public final TextView uploadErrorText;

  @NonNull
  public final FrameLayout uploadModal;

  @NonNull
  public final Button uploadPrimary;

  @NonNull
  public final ProgressBar uploadProgress;

  @NonNull
  public final Button uploadSecondary;

  @NonNull
  public final FormSpinnerView visibility;

  /**
   * The parameter order matches the field order and the order of bind's lookups. Several
   * parameters share a type, so bind must pass its arguments in exactly this order.
   */
  private SaveTripBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout deleteButton,
      @NonNull FormFieldView description, @NonNull FormSpinnerView gear,
      @NonNull Button photosButton, @NonNull TextView photosText, @NonNull FormFieldView publish,
      @NonNull Button saveButton, @NonNull ScrollPastScrollView scrollView,
      @NonNull TextView summary, @NonNull FormFieldView title,
      @NonNull TextView uploadDescription, @NonNull ImageView uploadErrorIcon,
      @NonNull TextView uploadErrorText, @NonNull FrameLayout uploadModal,
      @NonNull Button uploadPrimary, @NonNull ProgressBar uploadProgress,
      @NonNull Button uploadSecondary, @NonNull FormSpinnerView visibility) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.description = description;
    this.gear = gear;
    this.photosButton = photosButton;
    this.photosText = photosText;
    this.publish = publish;
    this.saveButton = saveButton;
    this.scrollView = scrollView;
    this.summary = summary;
    this.title = title;
    this.uploadDescription = uploadDescription;
    this.uploadErrorIcon = uploadErrorIcon;
    this.uploadErrorText = uploadErrorText;
    this.uploadModal = uploadModal;
    this.uploadPrimary = uploadPrimary;
    this.uploadProgress = uploadProgress;
    this.uploadSecondary = uploadSecondary;
    this.visibility = visibility;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SaveTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached makes inflate return the new root itself, while the parent, when given,
    // still provides layout params. Attaching is a separate step.
    View root = inflater.inflate(R.layout.fragment_save_trip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SaveTripBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it identifies the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.deleteButton;
      FrameLayout deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.description;
      // The lookup is generic, so a view with this ID but a class other than FormFieldView fails
      // with ClassCastException here, not with the missing-view message.
      FormFieldView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.gear;
      FormSpinnerView gear = ViewBindings.findChildViewById(rootView, id);
      if (gear == null) {
        break missingId;
      }

      id = R.id.photosButton;
      Button photosButton = ViewBindings.findChildViewById(rootView, id);
      if (photosButton == null) {
        break missingId;
      }

      id = R.id.photosText;
      TextView photosText = ViewBindings.findChildViewById(rootView, id);
      if (photosText == null) {
        break missingId;
      }

      id = R.id.publish;
      FormFieldView publish = ViewBindings.findChildViewById(rootView, id);
      if (publish == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.scrollView;
      // Any view type is found the same way. Only the presence of the ID and the declared class
      // are checked.
      ScrollPastScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.title;
      // R.id.title can also appear in other layouts, but the search is limited to the tree under
      // rootView, so only this layout's view is picked up.
      FormFieldView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.uploadDescription;
      TextView uploadDescription = ViewBindings.findChildViewById(rootView, id);
      if (uploadDescription == null) {
        break missingId;
      }

      id = R.id.uploadErrorIcon;
      ImageView uploadErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (uploadErrorIcon == null) {
        break missingId;
      }

      id = R.id.uploadErrorText;
      TextView uploadErrorText = ViewBindings.findChildViewById(rootView, id);
      if (uploadErrorText == null) {
        break missingId;
      }

      id = R.id.uploadModal;
      // Upload views are looked up under the same root as the form views, so all of them must
      // exist in this tree for bind to succeed.
      FrameLayout uploadModal = ViewBindings.findChildViewById(rootView, id);
      if (uploadModal == null) {
        break missingId;
      }

      id = R.id.uploadPrimary;
      Button uploadPrimary = ViewBindings.findChildViewById(rootView, id);
      if (uploadPrimary == null) {
        break missingId;
      }

      id = R.id.uploadProgress;
      ProgressBar uploadProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgress == null) {
        break missingId;
      }

      id = R.id.uploadSecondary;
      Button uploadSecondary = ViewBindings.findChildViewById(rootView, id);
      if (uploadSecondary == null) {
        break missingId;
      }

      id = R.id.visibility;
      FormSpinnerView visibility = ViewBindings.findChildViewById(rootView, id);
      if (visibility == null) {
        break missingId;
      }

      // A swap would still compile and wire fields to the wrong views, because there are four
      // Buttons, three FormFieldViews, four TextViews and two FormSpinnerViews.
      return new SaveTripBinding((FrameLayout) rootView, deleteButton, description, gear,
          photosButton, photosText, publish, saveButton, scrollView, summary, title,
          uploadDescription, uploadErrorIcon, uploadErrorText, uploadModal, uploadPrimary,
          uploadProgress, uploadSecondary, visibility);
    }
    // Example: a layout lacking only uploadProgress passes fifteen checks and fails the sixteenth,
    // with id set to R.id.uploadProgress. The message then ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so no caller holds a partly built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
