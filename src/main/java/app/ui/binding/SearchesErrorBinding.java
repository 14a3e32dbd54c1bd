/*
 * Binds the error layout's title, body text and button to typed fields. inflate creates the tree,
 * optionally adds it to parent, and passes the root to bind. bind checks error_title,
 * error_content and error_button in that order and returns a binding only when all three exist.
 * The binding itself sets no content; callers fill the text and button through these fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

/**
 * Holds the views of R.layout.searches_error: the title, text and link button of an Explore error.
 */
public final class SearchesErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final TextView errorContent;

  @NonNull
  public final Button errorButton;

  /**
   * Private so that every instance comes from bind, which has already checked that each argument
   * is non-null.
   */
  private SearchesErrorBinding(@NonNull LinearLayout rootView, @NonNull TextView errorTitle, @NonNull TextView errorContent, @NonNull Button errorButton) {
    this.rootView = rootView;
    this.errorTitle = errorTitle;
    this.errorContent = errorContent;
    this.errorButton = errorButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchesErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchesErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent is passed with attach set to false so its layout params apply, while the addView
    // below stays the single place where the view is attached.
    View root = inflater.inflate(R.layout.searches_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchesErrorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If both error_title and error_content are missing, the message names error_title, because
      // the checks stop at the first failure.
      id = R.id.error_title;
      TextView errorTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.error_content;
      TextView errorContent = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (errorContent == null) {
        break missingId;
      }

      id = R.id.error_button;
      Button errorButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (errorButton == null) {
        break missingId;
      }

      return new SearchesErrorBinding((LinearLayout) rootView, errorTitle, errorContent, errorButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
