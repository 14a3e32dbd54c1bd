/*
 * Fills segment match rows for a ranked list: the rank comes from list position, the title and
 * photo from the match's user, and the time line combines final time with average speed.
 */
package com.evdetor.mobile.adapter;

import android.app.Activity;

import com.evdetor.mobile.core.model.RWConvert;
import com.evdetor.mobile.lib.model.SegmentMatch;
import com.evdetor.mobile.lib.model.users.RWUser;

import java.util.List;

import nl.snp.mobile.R;

public class SegmentMatchListAdapter extends SegmentMatchAdapter {

    public SegmentMatchListAdapter(Activity context, List<SegmentMatch> matches) {
        super(context, matches);
    }

    @Override
    protected String getRankText(SegmentMatch match, int position) {
        // Positions are zero-based, so the first row shows "#1", the second "#2".
        return "#" + (position+1);
    }

    @Override
    protected String getUserName(SegmentMatch match) {
        // A match with no user shows an empty name.
        RWUser user = match.getUser();
        if (user != null) return user.getName();
        else return "";
    }

    @Override
    protected String getThumbnailUrl(SegmentMatch match) {
        return match.getUserThumbnailUrl();
    }

    @Override
    protected String getTimeText(SegmentMatch match) {
        // The converted speed and the final time are the two format arguments of the
        // segment_metrics_line string.
        String speed = RWConvert.getSpeed(match.getAverageSpeed());
        return context.getString(R.string.segment_metrics_line, match.getFinalTime(), speed);
    }
}
