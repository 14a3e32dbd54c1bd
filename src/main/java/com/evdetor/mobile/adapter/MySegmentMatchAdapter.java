/*
 * Fills the base segment-match adapter's per-row hooks with values read directly from each
 * SegmentMatch, and formats the rank and best time through string resources.
 */
package com.evdetor.mobile.adapter;

import android.app.Activity;

import com.evdetor.mobile.lib.model.SegmentMatch;

import java.util.List;

import nl.snp.mobile.R;

public class MySegmentMatchAdapter extends SegmentMatchAdapter {

	public MySegmentMatchAdapter(Activity context,
			List<SegmentMatch> data) {
		super(context, data);
	}

	@Override
	protected String getThumbnailUrl(SegmentMatch match) {
		return match.getThumbnailUrl();
	}

	@Override
	protected String getUserName(SegmentMatch match) {
		return match.getName();
	}

	@Override
	protected String getRankText(SegmentMatch match, int position) {
		Integer rank = match.getRank();
		// A match with no rank gets an empty string instead of the formatted rank-and-attempts
		// text.
		return rank != null 
				? context.getString(R.string.rank_attempts, rank, match.getEfforts())
				: "";
	}

	@Override
	protected String getTimeText(SegmentMatch match) {
		return context.getString(R.string.best_time, match.getFinalTime());
	}

}
