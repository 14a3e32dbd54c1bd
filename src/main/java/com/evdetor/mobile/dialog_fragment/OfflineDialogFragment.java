/*
 * Tells the user a feature is unavailable offline and holds the jobs that failed, so they can run
 * again once the app is back online. The jobs sit in a static map keyed by job tag, shared by
 * every instance and guarded by synchronizing on TAG. newInstance puts the job there and stores
 * its tag in the arguments. Choosing go online clears the offline preference, notifies the
 * dispatchers, and re-enqueues every job for that tag with its error cleared; the OK button and
 * cancel drop them.
 */
package com.evdetor.mobile.dialog_fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.main.RWAppHelper;

import app.resources2.AppUtils;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

import java.util.ArrayList;
import java.util.HashMap;

import base.AppDispatchers;

import nl.snp.mobile.R;

public class OfflineDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Used both as the argument key for the job tag and as the lock object.
     */
    private final static String TAG = "com.evdetor.mobile.lib.ui.RRDF.TAG";

    /**
     * Static, so the held jobs outlive any one fragment instance within the process.
     */
    private static HashMap<String, ArrayList<RWAsyncJob>> pendingJobs;

    private String tag;

    /**
     * Jobs with the same tag share one list, so a second newInstance for a tag that is still
     * pending adds to it.
     */
    private void addPendingJob(RWAsyncJob job) {
        if (pendingJobs == null) {
            pendingJobs = new HashMap<String, ArrayList<RWAsyncJob>>(10);
        }
        synchronized (TAG) {
            ArrayList<RWAsyncJob> list = pendingJobs.get(job.getTag());
            if (list == null) {
                list = new ArrayList<RWAsyncJob>(10);
                pendingJobs.put(job.getTag(), list);
            }
            list.add(job);
        }
    }

    private ArrayList<RWAsyncJob> removePendingJobs(String tag) {
        synchronized (TAG) {
            // Removing returns the list and clears the entry, so the jobs for a tag are handed out
            // at most once; later calls get null.
            return pendingJobs == null ? null : pendingJobs.remove(tag);
        }
    }

    public static OfflineDialogFragment newInstance(RWAsyncJob pendingJob) {
        // A job without a tag gets no dialog, and the caller receives null.
        if (pendingJob.getTag() == null) {
            return null;
        }

        OfflineDialogFragment ofApf = new OfflineDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(TAG, pendingJob.getTag());

        ofApf.setArguments(args);
        ofApf.addPendingJob(pendingJob);

        return ofApf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read here, so onCancel and onClick use the tag that was set when the dialog was built.
        tag = getArguments().getString(TAG);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.feature_unavailable);
        builder.setMessage(R.string.unavailable_offline);
        builder.setPositiveButton(R.string.go_online, this);
        builder.setNegativeButton(android.R.string.ok, this);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancelled dialog drops its jobs the same way as the negative choice.
        removePendingJobs(tag);
    }

    public void onClick(DialogInterface dialog, int which) {
        // The jobs are removed for every button; they run again only on the positive choice.
        ArrayList<RWAsyncJob> jobs = removePendingJobs(tag);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppUtils.writeBooleanPref(RWAppHelper.getInstance(), RWAppHelper.getInstance().getString(R.string.pref_offline_key), false);
            AppDispatchers.getInstance().onGoOnline();
            if (jobs != null) {
                for (RWAsyncJob job : jobs) {
                    // The error is cleared before the job is enqueued again.
                    job.setError(null);
                    job.enqueue();
                }
            }
        }

        dismiss();
    }
}
