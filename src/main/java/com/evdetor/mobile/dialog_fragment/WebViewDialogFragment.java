package com.evdetor.mobile.dialog_fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evdetor.mobile.fragments.webview.RWWebViewFragment;

import nl.snp.mobile.R;

/**
 * Hosts a web view fragment in a dialog that can't be cancelled, and closes the dialog when the
 * web fragment reports a result. On resume, it reuses the child already in the content container
 * or adds a new one with the same arguments (url and authenticate), then registers itself as the
 * result listener. On success, a positive click goes to the parent handler before the dialog
 * closes.
 */
public class WebViewDialogFragment extends NotifyingDialogFragment implements RWWebViewFragment.ResultListener {
    private RWWebViewFragment webFragment;

    public static WebViewDialogFragment newInstance(String url, boolean authenticate) {
        Bundle args = new Bundle(2);
        args.putString("url", url);
        args.putBoolean("authenticate", authenticate);

        WebViewDialogFragment wvf = new WebViewDialogFragment();
        wvf.setArguments(args);

        return wvf;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looking the child up by container id finds one restored after recreation, so no second
        // copy is added.
        if (webFragment == null) {
            webFragment = (RWWebViewFragment) getChildFragmentManager().findFragmentById(
                    R.id.v_fragment_content);

            if (webFragment == null) {
                Fragment fragment = webFragment = new RWWebViewFragment();
                // The web fragment gets this dialog's own bundle, with the url and authenticate
                // keys.
                fragment.setArguments(getArguments());
                getChildFragmentManager().beginTransaction().add(
                        R.id.v_fragment_content,
                        fragment
                ).commit();
            }
        }

        if (webFragment != null) {
            // Set again on every resume, so a restored child also reports back to this instance.
            webFragment.setListener(this);
        }
    }

    public void onResult(boolean success) {
        if (success) {
            // A null dialog is passed, since none is involved. dismiss() runs whether or not the result
            // succeeded.
            onClick(null, DialogInterface.BUTTON_POSITIVE);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not close the dialog; only onResult does.
        setCancelable(false);
    }

    /**
     * The inflated layout must contain the v_fragment_content container that onResume adds the web
     * fragment to.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_simple_fragment_host, container, false);
    }
}
