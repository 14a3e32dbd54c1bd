/*
 * Asks for an email address and sends a ForgotPasswordRequest through an AsyncRequestHandler. The
 * view switches between three states: the form, a progress view while the request runs, and an
 * error with the form shown again. On success it logs an analytics event, shows a confirmation
 * alert carrying the caller's listener tag, and dismisses itself. On failure it logs a different
 * event and shows the request's error text. The handler is registered in onResume and unregistered
 * in onPause.
 */
package com.evdetor.mobile.dialog_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.core.async.AsyncRequestHandler;

import app.api.ForgotPasswordRequest;

import nl.snp.mobile.R;

public class ResetPasswordDialog extends DialogFragment implements View.OnClickListener {

	private View rootView;
	private View formView;
	private View loginStatusView;
	private TextView errorText;
	private MyDataSync dataSync;
	private String email;
	private String listenerTag;

	/**
	 * The form stays visible next to the error so the address can be corrected and sent again.
	 */
	private void showErrorState() {
		errorText.setVisibility(View.VISIBLE);
		formView.setVisibility(View.VISIBLE);
		loginStatusView.setVisibility(View.GONE);
	}
	/**
	 * Leaves the error text's visibility as it was.
	 */
	private void showFormState() {
		formView.setVisibility(View.VISIBLE);
		loginStatusView.setVisibility(View.GONE);
	}
	private void showProgressState() {
		errorText.setVisibility(View.GONE);
		formView.setVisibility(View.GONE);
		loginStatusView.setVisibility(View.VISIBLE);
	}

	/**
	 * listener is a tag that this dialog does not use itself; it is passed on to the success alert
	 * through withListener.
	 */
	public static ResetPasswordDialog newInstance(String email, String listener) {
		ResetPasswordDialog rpd = new ResetPasswordDialog();
		Bundle args = new Bundle(1);
		args.putString("email", email);
		args.putString("listener", listener);
		rpd.setArguments(args);
		return rpd;
	}

	@Override
	public void onResume() {
		super.onResume();
		dataSync.register(this.getClass().getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataSync = new MyDataSync();
		// Read once here rather than in onCreateView, which clears email after the first pre-fill.
		email = getArguments().getString("email");
		listenerTag = getArguments().getString("listener");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_reset_password, container, false);
		rootView.findViewById(R.id.reset_button).setOnClickListener(this);
		getDialog().setTitle(R.string.reset_password);
		formView = rootView.findViewById(R.id.reset_password_form);
		loginStatusView = rootView.findViewById(R.id.login_status);
		errorText = (TextView) rootView.findViewById(R.id.error);
		if( email != null ) {
			((TextView) rootView.findViewById(R.id.reset_email_field)).setText(email);
			// only pre-populate the first time it's shown.
			email = null;
		}
		rootView.findViewById(R.id.reset_button).setOnClickListener(this);

		showFormState();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.reset_button) {
			showProgressState();

			// The field's current text is sent; this local email hides the field of the same name.
			String email = ((EditText) rootView.findViewById(R.id.reset_email_field)).getText().toString();
			dataSync.doRequest(new ForgotPasswordRequest( email ));
		}
	}

	@Override
	public void onPause() {
		dataSync.unRegister(this);
		super.onPause();
	}

	private class MyDataSync extends AsyncRequestHandler {
		public void onRequestError(ForgotPasswordRequest request) {
			RWApp.getApp().getAnalytics().logEvent("password_reset_failure", null);
			errorText.setText(request.getError());
			showErrorState();
		}

		public void onRequestOk(ForgotPasswordRequest request) {
			RWApp.getApp().getAnalytics().logEvent("password_reset", null);
			// Success is reported through a separate alert that carries the listener tag from
			// newInstance.
			SimpleAlertDialogFragment.newFromResources(
					R.string.email_sent,
					R.string.password_reset_sent,
					android.R.string.ok)
					.withListener(listenerTag)
					.show(getFragmentManager(), "ForgotPasswordOk");
			dismiss();

		}
	}
}
