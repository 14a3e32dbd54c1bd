/*
 * Binds troute rows (rides, routes and other items) from a database cursor into the shared row
 * layout, showing name, locality, distance and elevation, a status or date line, a thumbnail and
 * an offline-download marker. Column indexes are cached whenever a cursor is swapped in and reused
 * by every bindView call. Local-type rows are handled as not yet synced: their date line shows an
 * upload status, their stats are hidden unless awaiting upload, and they get a placeholder
 * thumbnail. A tap on a row's menu button reloads that troute from the database and hands it to
 * the click listener; the row filter and setActionsEnabled decide whether the button is shown.
 */
package com.evdetor.mobile.adapter;

import androidx.cursoradapter.widget.CursorAdapter;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.core.model.RWConvertBase;
import com.evdetor.mobile.core.model.TrouteStatus;
import com.evdetor.mobile.lib.model.experiences.Experience;
import com.evdetor.mobile.lib.model.troutes.Troute;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId;

import app.database.TrouteDao;
import app.resources2.DateFormats;
import nl.snp.mobile.R;
import app.selection.TrouteClickListener;
import app.ui.ImageLoader;

import java.util.Date;

/**
 * Cursor-based list adapter for troutes.
 */
public class TrouteCursorAdapter extends CursorAdapter implements View.OnClickListener {
    protected LayoutInflater inflater;
    private TrouteClickListener listener;
    private boolean actionsEnabled = true;
    private TrouteRowFilter rowFilter;

    private int nameColumn;
    private int typeColumn;
    private int statusColumn;
    private int distanceColumn;
    private int eleGainColumn;
    private int createdAtColumn;
    private int startedAtColumn;
    private int idColumn;
    private int rwgpsIdColumn;
    private int localityColumn;
    private int flagsColumn;
    private int courseColumn;
    private int actionColumn;
    private int rrIdColumn;

    /**
     * Labels are resolved once at construction instead of on every bind.
     */
    private String inProgressLabel;
    private String uploadErrorLabel;
    /**
     * Shared by all instances and read from the application object when the class is first
     * initialised.
     */
    private static String uploadedLabel = RWApp.getApp().getString(R.string.uploaded);

    /**
     * Adds the decoded type, status and ids to the list holder so a row filter can decide on them.
     */
    public static class TrouteViewHolder extends TrouteListAdapter.TrouteListViewHolder {
        public Troute.Type type;
        public TrouteStatus status;
        public TrouteLocalId localId;
        public TrouteRemoteId remoteId;

        TrouteViewHolder(View v, View.OnClickListener listener) {
            super(v, listener);
        }
    }

    /**
     * Carried by the menu button so onClick has the ids it needs without the cursor, which will
     * have moved on by then.
     */
    private static class TrouteRelatedTag {
        TrouteLocalId trouteId;
        String relatedId;

        public TrouteRelatedTag(TrouteLocalId trouteId, String relatedId) {
            this.trouteId = trouteId;
            this.relatedId = relatedId;
        }
    }

    /**
     * accept runs during bindView after name, type, status and localId are set; remoteId is
     * assigned later in that bind, so at filter time it holds whatever the row's previous binding
     * left there.
     */
    public interface TrouteRowFilter {
        boolean accept(TrouteViewHolder holder);
    }

    public TrouteCursorAdapter(Activity context, TrouteClickListener listener) {
        this(context, listener, null);
    }

    public TrouteCursorAdapter(Activity context, TrouteClickListener listener, TrouteRowFilter filter) {
        super(context, null, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.rowFilter = filter;
        inProgressLabel = context.getString(R.string.in_progress);
        uploadErrorLabel = context.getString(R.string.upload_error_prompt);
    }

    /**
     * isTrip is checked before isRoute; any other type falls back to the generic item label.
     */
    private int getTypeLabelRes(Troute.Type type) {
        if (type.isTrip()) return R.string.ride;
        else if (type.isRoute()) return R.string.route;
        else return R.string.item;
    }

    /**
     * getColumnIndex returns -1 for a missing column; bindView treats action and rr_id as optional
     * by checking for -1, while the other columns are read as if present.
     */
    private void cacheColumnIndices(Cursor cursor) {
        if (cursor == null) return;
        nameColumn = cursor.getColumnIndex("route_name");
        localityColumn = cursor.getColumnIndex("locality");
        typeColumn = cursor.getColumnIndex("route_type");
        statusColumn = cursor.getColumnIndex("route_status");
        eleGainColumn = cursor.getColumnIndex("ele_gain");
        distanceColumn = cursor.getColumnIndex("distance");
        startedAtColumn = cursor.getColumnIndex("started_at");
        createdAtColumn = cursor.getColumnIndex("created_at");
        idColumn = cursor.getColumnIndex(BaseColumns._ID);
        rwgpsIdColumn = cursor.getColumnIndex("rwgps_id");
        flagsColumn = cursor.getColumnIndex("flags");
        courseColumn = cursor.getColumnIndex("has_course_points");
        actionColumn = cursor.getColumnIndex("action");
        rrIdColumn = cursor.getColumnIndex("rr_id");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TrouteViewHolder holder = (TrouteViewHolder) view.getTag();
        holder.name = cursor.getString(nameColumn);
        // A null or empty name shows, and is stored in the holder, as "(Unnamed)".
        if (holder.name == null || holder.name.equals("")) holder.name = "(Unnamed)";
        holder.titleView.setText(holder.name);
        // Type and status are stored as enum ordinals, so the decoding here depends on the enum
        // declaration order matching what was written.
        holder.type = Troute.Type.values()[cursor.getInt(typeColumn)];
        holder.status = TrouteStatus.values()[cursor.getInt(statusColumn)];
        // A has_course_points value of 1 shows the cues icon; any other value hides it.
        holder.cuesIcon.setVisibility(cursor.getInt(courseColumn) == 1 ? View.VISIBLE : View.GONE);

        // Local-type rows drive the status-style date line below, hide the stats unless awaiting
        // upload, and never load a remote thumbnail.
        boolean syncVolatile = holder.type.isLocal();
        String localityText = cursor.getString(localityColumn);
        holder.subtitleView.setText(localityText);
        // INVISIBLE rather than GONE keeps the subtitle's space, so rows with and without a
        // locality keep the same layout.
        holder.subtitleView.setVisibility((localityText != null && localityText.length() > 0)
                ? View.VISIBLE : View.INVISIBLE);

        // Distance and elevation gain are shown for synced rows and for local rows awaiting
        // upload; otherwise both are removed.
        if (!syncVolatile || holder.status == TrouteStatus.AwaitingUpload) {
            holder.subRightView.setVisibility(View.VISIBLE);
            holder.subLeftView.setVisibility(View.VISIBLE);
            holder.subRightView.setText(
                    RWConvertBase.getDistanceSmall(cursor.getDouble(eleGainColumn), " "));
            holder.subLeftView.setText(
                    RWConvertBase.getDistanceBig(cursor.getDouble(distanceColumn), " "));
        } else {
            holder.subRightView.setVisibility(View.GONE);
            holder.subLeftView.setVisibility(View.GONE);
        }

        holder.localId = TrouteLocalId.Companion.make(cursor.getLong(idColumn));

        String relatedId = null;
        if (this.rrIdColumn > -1) {
            relatedId = cursor.getString(this.rrIdColumn);
        }

        // The menu button is optional in the row layout, so everything about it is skipped when
        // absent.
        if (holder.menuButton != null) {
            // check the row filter
            boolean ok = (rowFilter == null || rowFilter.accept(holder));
            if (actionsEnabled && ok) {
                TrouteLocalId localId = TrouteLocalId.Companion.make(cursor.getString(idColumn));
                holder.menuButton.setTag(new TrouteRelatedTag(localId, relatedId));
                holder.menuButton.setVisibility(View.VISIBLE);
            } else {
                holder.menuButton.setVisibility(View.GONE);
            }
        }

        // Visibility is restored first because the branches below may hide the view, and recycled
        // rows would otherwise stay hidden.
        holder.dateView.setVisibility(View.VISIBLE);
        // For local rows the date line shows status: a current trip reads "in progress" while a
        // current non-trip hides the line, Complete depends on whether an experience is active,
        // UploadError gets its prompt, and any other status names the type, e.g. a route awaiting
        // upload.
        if (syncVolatile) {
            switch (holder.status) {
                case Current:
                    if (holder.type.isTrip()) holder.dateView.setText(inProgressLabel);
                    else holder.dateView.setVisibility(View.GONE);
                    break;

                case Complete:
                    int h = Experience.Companion.active()
                            ? R.string.exp_awaiting_upload
                            : R.string.ride_complete;
                    holder.dateView.setText(h);
                    break;

                case UploadError:
                    holder.dateView.setText(uploadErrorLabel);
                    break;

                default:
                    String typeLabel = view.getContext().getString(getTypeLabelRes(holder.type));
                    holder.dateView.setText(
                           view.getContext().getString(R.string.content_awaiting_upload, typeLabel));
                    break;
            }
        } else {
            String dateText = null;

            // started_at is used only for trips and shows date and time; otherwise created_at
            // shows date only, and with neither the line is hidden.
            if (!cursor.isNull(startedAtColumn) && holder.type.isTrip()) {
                dateText = DateFormats.mediumDateTimeFormat.format(new Date(cursor.getLong(startedAtColumn)));
            } else if (!cursor.isNull(createdAtColumn)) {
                dateText = DateFormats.mediumDateFormat.format(new Date(cursor.getLong(createdAtColumn)));
            }

            if (dateText != null) {
                String uploadLabel = uploadedLabel;
                if (this.actionColumn > -1) {
                    String action = cursor.getString(this.actionColumn);
                    // A non-null action value replaces the uploaded label with its first letter
                    // capitalised, e.g. "saved" becomes "Saved" before the date.
                    if (action != null) uploadLabel = action.substring(0, 1).toUpperCase() + action.substring(1);
                }
                holder.dateView.setText(uploadLabel + " " + dateText);
            } else {
                holder.dateView.setVisibility(View.GONE);
            }
        }

        // A remote thumbnail is loaded only for synced rows with an rwgps_id; every other row gets
        // the placeholder, which also overwrites a recycled row's old image.
        if (!syncVolatile && !cursor.isNull(rwgpsIdColumn)) {
            holder.remoteId = TrouteRemoteId.Companion.make(cursor.getString(rwgpsIdColumn));
            ImageLoader.loadUrl(Troute.Companion.getThumbnailUrl(holder.type, holder.remoteId))
                    .into(holder.thumbView);
        } else {
            ImageLoader.loadResource(R.drawable.no_image).into(holder.thumbView);
        }

        // downloaded for offline
        int flags = cursor.getInt(flagsColumn);
        holder.updateDownloaded(flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.row_troute, parent, false);
        view.setTag(new TrouteViewHolder(view, this));
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indexes are re-read for the new cursor after the swap; a null cursor leaves the previous
        // indexes in place.
        Cursor other = super.swapCursor(c);
        cacheColumnIndices(c);
        return other;
    }

    @Override
    public void onClick(View v) {
        // The troute is fetched fresh from the database rather than built from cursor data; if it
        // no longer exists the tap is ignored.
        TrouteRelatedTag tag = (TrouteRelatedTag)v.getTag();
        if (tag != null) {
            Troute troute = TrouteDao.findById(tag.trouteId);
            if (troute != null) {
                troute.setRelatedId(tag.relatedId);
                if (listener != null) listener.onTrouteClick(troute, v);
            }
        }
    }

    /**
     * Takes effect as rows are next bound; rows already on screen keep their current menu
     * visibility until then.
     */
    public void setActionsEnabled(boolean enabled) {
        this.actionsEnabled = enabled;
    }

}
