/*
 * Shows a non-cancellable progress dialog while a MoveAllFilesJob moves the files handed to
 * newInstance. onResume registers the handler and, when it reports no request, closes the tiles
 * database and queues the job. IndexedJob callbacks update the progress bar and text, and the move
 * job's completion resets the cache directories and dismisses the dialog. The handler is
 * unregistered in onPause and registered again on each resume.
 */
package com.evdetor.mobile.dialog_fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.lib.jobs.MoveAllFilesJob;
import com.evdetor.mobile.lib.provider.TilesProvider;
import com.evdetor.mobile.lib.util.CacheDirs;

import app.jobs2.IndexedJob;

import java.util.ArrayList;

import nl.snp.mobile.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileMoveDialogFragment extends DialogFragment {

	private ProgressBar progressBar;
	private TextView progressText;
	private MyDataSync dataSync;


	public static FileMoveDialogFragment newInstance(ArrayList<MoveAllFilesJob.MoveData> moves) {
		FileMoveDialogFragment fragment = new FileMoveDialogFragment();

		Bundle args = new Bundle(1);
		// This key must match the one read back in onResume.
		args.putParcelableArrayList("FileMoveDialogFragment.moves", moves);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		dataSync = new MyDataSync();
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.moving_files);
		builder.setView(R.layout.dialog_move_files);
		builder.setCancelable(false);
		// Returning true consumes the back key's release, so together with setCancelable(false)
		// only the completion callback closes the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// dont allow back button to close
					return keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled();
				}
			});

		return builder.create();
	}

	@Override
	public void onPause() {
		dataSync.unRegister(false, false);
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		dataSync.register(this.getClass().getName());
		getDialog().setCanceledOnTouchOutside(false);

		// Queueing only when no request is reported keeps a later resume from starting the move a
		// second time.
		if( !dataSync.hasRequests() ) {
			ArrayList<MoveAllFilesJob.MoveData> moves = getArguments().getParcelableArrayList("FileMoveDialogFragment.moves");
			TilesProvider.closeDatabase();
			dataSync.doRequest(new MoveAllFilesJob(moves));
		}
	}

	private class MyDataSync extends AsyncRequestHandler {

    public void onRequestOk( MoveAllFilesJob request ) {
      CacheDirs.reset(getActivity());
      dismiss();
		}

		public void onRequestOk( IndexedJob request ) {
			// Progress can arrive while no dialog exists; it is ignored then.
			if(getDialog() == null)	return;
			// The views are looked up once from the dialog and cached in the fields.
			if (progressBar == null) {
				progressBar = (ProgressBar) getDialog().findViewById(R.id.v_progress);
				progressText = (TextView) getDialog().findViewById(R.id.v_status);

			}

			// A negative index shows an indeterminate bar. Otherwise offset out of index is shown,
			// e.g. 3 of 12 sets the bar to 25.
			if( request.index < 0 ) {
				progressBar.setIndeterminate(true);
				progressText.setText("Finding Files");
			} else {
				progressText.setText(getString(R.string.n_of_n, request.offset, request.index));
				progressBar.setIndeterminate(false);
				float pct = (request.offset / (float) request.index) * 100;
				progressBar.setProgress((int) pct );
			}

		}

	}
}
