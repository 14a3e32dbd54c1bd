/*
 * Base list adapter that renders segment matches in a shared row layout (photo, title, rank, time,
 * date) while leaving the photo URL, name, rank and time text to subclasses through four abstract
 * hooks. getView recycles rows through a holder, asks the subclass for each piece of text for the
 * match at that position, and formats the departure date itself. The list is held as passed in;
 * getCount treats null as empty, while getItem and getView index it directly.
 */
package com.evdetor.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdetor.mobile.lib.model.SegmentMatch;

import java.util.Date;
import java.util.List;

import nl.snp.mobile.R;

import app.resources2.DateFormats;
import app.ui.ImageLoader;

/**
 * Adapter for a list of SegmentMatches.
 */
public abstract class SegmentMatchAdapter extends BaseAdapter {
    private List<SegmentMatch> matches;
    private LayoutInflater inflater;
    /**
     * Protected so subclasses can resolve strings and resources inside their hooks.
     */
    protected Context context;

    public SegmentMatchAdapter(Activity context, List<SegmentMatch> matches) {
        inflater = context.getLayoutInflater();
        this.matches = matches;
        this.context = context;
    }

    /**
     * Each hook is called once per bound row from getView; only the rank hook also receives the
     * list position.
     */
    abstract protected String getTimeText(SegmentMatch match);
    abstract protected String getUserName(SegmentMatch match);
    abstract protected String getThumbnailUrl(SegmentMatch match);
    abstract protected String getRankText(SegmentMatch match, int position);

    @Override
    public int getCount() {
        return matches != null ? matches.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SegmentMatchViewHolder holder;
        if (convertView == null) {
            // Rows are inflated once and their views cached in a holder stored as the view's tag;
            // recycled views reuse that holder.
            convertView = inflater.inflate( R.layout.row_segment_match, parent, false);
            holder = new SegmentMatchViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.rankView = (TextView) convertView.findViewById(R.id.rank);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (SegmentMatchViewHolder) convertView.getTag();
        }

        SegmentMatch match = matches.get(position);

        // The thumbnail is requested on every bind from the subclass-supplied URL.
        ImageLoader.loadUrl(getThumbnailUrl(match)).into(holder.photo);
        holder.titleView.setText(getUserName(match));
        holder.rankView.setText(getRankText(match, position));
        holder.timeView.setText(getTimeText(match));
        Date date = match.getDepartedAt();
        // A missing departure date clears the text so a recycled row does not show the previous
        // match's date.
        if (date != null) {
            holder.dateView.setText(DateFormats.mediumDateTimeFormat.format(date));
        } else {
            holder.dateView.setText("");
        }

        return convertView;
    }

    private static class SegmentMatchViewHolder {
        public ImageView photo;
        public TextView titleView;
        public TextView dateView;
        public TextView rankView;
        public TextView timeView;
    }
}
