/*
 * Binds the views of the fragment_deleted_account_dialog layout to typed public fields. inflate
 * builds the layout, attaches it to the parent only when asked, and passes the root to bind. bind
 * looks up each required child by id. It either returns a binding holding all five views or
 * throws, naming the id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nl.snp.mobile.R;

public final class DeletedAccountDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button contactSupport;

  @NonNull
  public final TextView deletedBody1;

  @NonNull
  public final Button logOut;

  @NonNull
  public final ImageView userImage;

  @NonNull
  public final TextView userName;

  private DeletedAccountDialogBinding(@NonNull FrameLayout rootView,
      @NonNull Button contactSupport, @NonNull TextView deletedBody1, @NonNull Button logOut,
      @NonNull ImageView userImage, @NonNull TextView userName) {
    this.rootView = rootView;
    this.contactSupport = contactSupport;
    this.deletedBody1 = deletedBody1;
    this.logOut = logOut;
    this.userImage = userImage;
    this.userName = userName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeletedAccountDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes inflate return the layout's own root rather than
    // the parent. When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_deleted_account_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeletedAccountDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so the search order decides which id is reported when several
    // views are missing.
    missingId: {
      id = R.id.contactSupport;
      Button contactSupport = (Button) ViewBindings.findChildViewById(rootView, id);
      if (contactSupport == null) {
        break missingId;
      }

      id = R.id.deletedBody1;
      TextView deletedBody1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (deletedBody1 == null) {
        break missingId;
      }

      id = R.id.logOut;
      Button logOut = (Button) ViewBindings.findChildViewById(rootView, id);
      if (logOut == null) {
        break missingId;
      }

      id = R.id.userImage;
      ImageView userImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded. A root that is not a FrameLayout fails here
      // with ClassCastException.
      return new DeletedAccountDialogBinding((FrameLayout) rootView, contactSupport, deletedBody1,
          logOut, userImage, userName);
    }
    // getResourceName turns the numeric id into its full resource name for the message. It throws
    // Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
