/*
 * Binds the fragment_delete_account_feedback layout to typed view references. inflate builds the
 * view tree and passes it to bind. bind finds the EditText and the Toolbar by id and wraps them,
 * with the RelativeLayout root, in one immutable holder. If a view is missing, bind throws rather
 * than returning a partial binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import nl.snp.mobile.R;

public final class DeleteAccountFeedbackBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText feedbackEdit;

  @NonNull
  public final Toolbar toolbar;

  private DeleteAccountFeedbackBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText feedbackEdit, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.feedbackEdit = feedbackEdit;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeleteAccountFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the inflater only uses parent for layout parameters, so bind always
    // receives the layout's own root. Attaching is done below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_delete_account_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteAccountFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block exits on the first lookup that returns null and leaves id set to that
    // view's id. For example, if feedback is found but toolbar is not, id holds R.id.toolbar when
    // control reaches the throw.
    missingId: {
      id = R.id.feedback;
      EditText feedbackEdit = ViewBindings.findChildViewById(rootView, id);
      if (feedbackEdit == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new DeleteAccountFeedbackBinding((RelativeLayout) rootView, feedbackEdit, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
