/*
 * Shows an in-memory list of troutes in the same row layout the cursor adapter uses, and defines
 * the row holder that adapter extends. getView doubles as a paging trigger: when a row near the
 * end is requested it fires the host listener, which can load more troutes. Each row's menu button
 * carries its troute as its tag, so onClick passes that troute straight to the action listener;
 * without an action listener the menu is hidden. reloadLocalBits refreshes locally stored data for
 * troutes that have a local id, then redraws.
 */
package com.evdetor.mobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdetor.mobile.core.model.RWConvertBase;
import com.evdetor.mobile.lib.model.experiences.Experience;
import com.evdetor.mobile.lib.model.troutes.Troute;

import java.util.List;

import nl.snp.mobile.R;

import app.resources2.DateFormats;
import app.selection.ActionListener;
import app.selection.TrouteClickListener;
import app.ui.ImageLoader;

/**
 * Adapter for lists of Troutes.
 */
public class TrouteListAdapter extends BaseAdapter implements View.OnClickListener {
    private List<? extends Troute> troutes;
    private LayoutInflater inflater;
    private TrouteClickListener actionListener;
    private ActionListener hostListener;

    public TrouteListAdapter(Activity context, List<? extends Troute> troutes, ActionListener hostListener, TrouteClickListener actionListener) {
        this.troutes = troutes;
        inflater = context.getLayoutInflater();
        this.hostListener = hostListener;
        this.actionListener = actionListener;
    }

    public void reloadLocalBits() {
        // Holds the adapter's monitor while iterating, so other code synchronising on the adapter
        // waits for the reload to finish.
        synchronized (this) {
            for(Troute troute: troutes) {
                // Only troutes with a local id have local data to load.
                if (troute.getLId() != null) {
                    troute.loadLocalBits();
                }
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return troutes == null ? 0 : troutes.size();
    }

    @Override
    public Object getItem(int position) {
        return troutes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fires while fewer than four rows remain from this position, e.g. with 20 troutes at
        // positions 17, 18 and 19, and again on each such bind, so the host must tolerate repeated
        // calls.
        if (troutes.size()-position < 4) {
            // The field is copied to a local before the null check and the call.
            final ActionListener listener = hostListener;
            if (listener != null) listener.onAction();
        }

        TrouteListViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_troute, parent, false);
            holder = new TrouteListViewHolder(convertView, this);
            convertView.setTag(holder);

            // Without an action listener the menu is hidden once, when the row is created;
            // recycled rows keep that state.
            if (actionListener == null && holder.menuButton != null) {
                holder.menuButton.setVisibility(View.GONE);
            }
            // The date starts hidden and is shown during binding only when no experience is
            // active.
            convertView.findViewById(R.id.date).setVisibility(View.GONE);
        } else {
            holder = (TrouteListViewHolder) convertView.getTag();
        }

        final Troute troute = troutes.get(position);

        if (holder.menuButton != null) {
            holder.menuButton.setTag(position);
        }
        holder.titleView.setText(troute.getName());
        holder.name = troute.getName();

        holder.cuesIcon.setVisibility(troute.getHasCoursePoints() ? View.VISIBLE : View.GONE);

        String locality = troute.constructedLocal();
        // An empty locality hides the subtitle but keeps its space in the layout.
        if (locality.equals("")) {
            holder.subtitleView.setVisibility(View.INVISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(locality);
        }

        if (holder.menuButton != null) {
            // onClick reads this tag and casts it to Troute, so it must stay the troute object.
            holder.menuButton.setTag(troute);
        }

        holder.subRightView.setText(RWConvertBase.getDistanceSmall(troute.getEleGain(), " "));
        holder.subLeftView.setText(RWConvertBase.getDistanceBig(troute.getDistance(), " "));

        // While an experience is active the date is not set here, so it stays as the row was
        // created or last bound.
        if (!Experience.Companion.active()) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(DateFormats.mediumDateTimeFormat.format(troute.getMostRelevantBeginning()));
        }

        ImageLoader.loadUrl(troute.getThumbnailURL()).into(holder.thumbView);

        // downloaded for offline
        holder.updateDownloaded(troute.getFlags());

        return convertView;
    }

    /**
     * The tapped button's tag is the troute bound to that row; nothing happens when no action
     * listener is set.
     */
    @Override
    public void onClick(View v) {
        final TrouteClickListener listener = actionListener;
        if (listener != null) listener.onTrouteClick((Troute) v.getTag(), v);
    }

    /**
     * Shared by both troute adapters; views are looked up by id once per row, and the menu button
     * may be absent from the layout.
     */
    static class TrouteListViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView subLeftView;
        TextView subRightView;
        TextView dateView;
        ImageView thumbView;
        ImageView keepRouteIcon;
        ImageView cuesIcon;
        ImageButton menuButton;
        public String name;

        TrouteListViewHolder(View v, View.OnClickListener listener) {
            titleView = (TextView) v.findViewById(R.id.title);
            subtitleView = (TextView) v.findViewById(R.id.subtitle);
            subLeftView = (TextView) v.findViewById(R.id.sub_left);
            subRightView = (TextView) v.findViewById(R.id.sub_right);
            dateView = (TextView) v.findViewById(R.id.date);
            thumbView = (ImageView) v.findViewById(R.id.thumb);
            menuButton = (ImageButton) v.findViewById(R.id.menu);
            keepRouteIcon = (ImageView) v.findViewById(R.id.keep_route);
            cuesIcon = (ImageView) v.findViewById(R.id.v_has_cues);

            if (menuButton != null) {
                menuButton.setOnClickListener(listener);
                // Not focusable so the list row itself can still receive item clicks while
                // containing a button.
                menuButton.setFocusable(false);
            }
        }

        /**
         * Troute.downloaded decodes the flags; the keep-route icon is shown only for downloaded
         * troutes.
         */
        void updateDownloaded(int flags) {
            boolean downloaded = Troute.Companion.downloaded(flags);
            keepRouteIcon.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        }
    }
}
