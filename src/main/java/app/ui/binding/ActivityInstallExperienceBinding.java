/*
 * Wraps the activity_install_experience layout as a FrameLayout root plus nine required child
 * views held in final fields. Both inflate overloads end in bind, and callers that already have
 * the view tree can call bind directly. bind looks up each child by id in a fixed order and builds
 * the object only after every lookup succeeds, so a returned instance never holds a null view.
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

import nl.snp.mobile.R;

public final class ActivityInstallExperienceBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as FrameLayout rather
   * than as a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final Button download;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final FrameLayout progressContainer;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, and it passes views that have each been checked for null.
   */
  private ActivityInstallExperienceBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView background, @NonNull Button download, @NonNull ImageView icon,
      @NonNull ImageView logo, @NonNull ProgressBar progress,
      @NonNull FrameLayout progressContainer, @NonNull TextView progressText,
      @NonNull TextView status, @NonNull TextView title) {
    this.rootView = rootView;
    this.background = background;
    this.download = download;
    this.icon = icon;
    this.logo = logo;
    this.progress = progress;
    this.progressContainer = progressContainer;
    this.progressText = progressText;
    this.status = status;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInstallExperienceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstallExperienceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes become params suited to that parent.
    // attachToRoot stays false because attaching is left to addView below. When attachToParent is
    // true, parent must be non-null or addView fails with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_install_experience, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInstallExperienceBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after a break out of the labeled block it still holds the id
    // of the first view that was not found.
    int id;
    missingId: {
      id = R.id.background;
      // findChildViewById searches below rootView, does not match rootView itself, and returns
      // null when no descendant has the id.
      ImageView background = ViewBindings.findChildViewById(rootView, R.id.background);
      if (background == null) {
        break missingId;
      }

      id = R.id.download;
      Button download = ViewBindings.findChildViewById(rootView, R.id.download);
      if (download == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, R.id.icon);
      if (icon == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, R.id.logo);
      if (logo == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, R.id.progress);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_container;
      FrameLayout progressContainer = ViewBindings.findChildViewById(rootView, R.id.progress_container);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, R.id.progress_text);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, R.id.status);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        break missingId;
      }

      // Requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ActivityInstallExperienceBinding((FrameLayout) rootView, background, download,
          icon, logo, progress, progressContainer, progressText, status, title);
    }
    // Reached only through a break. getResourceName gives the full resource name, so a missing
    // download button yields a message ending in "id/download".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
