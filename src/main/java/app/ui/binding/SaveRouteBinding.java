/*
 * Binds the fragment_save_route layout, a RelativeLayout with a toolbar, title and description
 * edit fields, a visibility spinner, summary and surface views, a photos area and add-image, save
 * and update buttons. inflate creates the tree and passes its root to bind, which can also be
 * called directly. bind resolves the twelve ids in field order and throws a NullPointerException
 * naming the first one it cannot find. The binding is built, with the root cast to RelativeLayout,
 * only when all twelve are present.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdetor.mobile.views.SurfaceSummaryView;

import nl.snp.mobile.R;

public final class SaveRouteBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonAddImage;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final Button buttonUpdate;

  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final EditText editDescription;

  @NonNull
  public final EditText editTitle;

  @NonNull
  public final FrameLayout photosHolder;

  @NonNull
  public final Spinner spinVisibility;

  @NonNull
  public final TextView summary;

  @NonNull
  public final SurfaceSummaryView surfaceSummary;

  @NonNull
  public final TextView textPhotos;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance comes from bind and all twelve fields are non-null.
   */
  private SaveRouteBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonAddImage,
      @NonNull Button buttonSave, @NonNull Button buttonUpdate, @NonNull LinearLayout buttons,
      @NonNull EditText editDescription, @NonNull EditText editTitle,
      @NonNull FrameLayout photosHolder, @NonNull Spinner spinVisibility, @NonNull TextView summary,
      @NonNull SurfaceSummaryView surfaceSummary, @NonNull TextView textPhotos,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonAddImage = buttonAddImage;
    this.buttonSave = buttonSave;
    this.buttonUpdate = buttonUpdate;
    this.buttons = buttons;
    this.editDescription = editDescription;
    this.editTitle = editTitle;
    this.photosHolder = photosHolder;
    this.spinVisibility = spinVisibility;
    this.summary = summary;
    this.surfaceSummary = surfaceSummary;
    this.textPhotos = textPhotos;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SaveRouteBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block, skipping the return, with id left on the view that
    // was not found.
    missingId: {
      id = R.id.buttonAddImage;
      // findChildViewById returns whatever view type the caller asks for, so a view that has the
      // right id but an incompatible class fails with ClassCastException on this assignment rather
      // than reaching the missing-id path.
      Button buttonAddImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddImage == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonUpdate;
      Button buttonUpdate = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpdate == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.editDescription;
      EditText editDescription = ViewBindings.findChildViewById(rootView, id);
      if (editDescription == null) {
        break missingId;
      }

      id = R.id.editTitle;
      EditText editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.photosHolder;
      FrameLayout photosHolder = ViewBindings.findChildViewById(rootView, id);
      if (photosHolder == null) {
        break missingId;
      }

      id = R.id.spinVisibility;
      Spinner spinVisibility = ViewBindings.findChildViewById(rootView, id);
      if (spinVisibility == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.surfaceSummary;
      SurfaceSummaryView surfaceSummary = ViewBindings.findChildViewById(rootView, id);
      if (surfaceSummary == null) {
        break missingId;
      }

      id = R.id.textPhotos;
      TextView textPhotos = ViewBindings.findChildViewById(rootView, id);
      if (textPhotos == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The view under this id must be the androidx appcompat Toolbar or a subclass; a framework
      // Toolbar here would fail the type check rather than count as missing.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all twelve lookups returned views; a root that is not a RelativeLayout
      // throws ClassCastException here.
      return new SaveRouteBinding((RelativeLayout) rootView, buttonAddImage, buttonSave,
          buttonUpdate, buttons, editDescription, editTitle, photosHolder, spinVisibility, summary,
          surfaceSummary, textPhotos, toolbar);
    }
    // Turns the numeric id into its package:type/name resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static SaveRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is left to addView below, which throws a
    // NullPointerException if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.fragment_save_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
