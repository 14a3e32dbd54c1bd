/*
 * Shows saved Bluetooth devices from a cursor, one row per device with its name and a delete
 * button, and reports delete taps through the OnDeleteListener callback. newView inflates a row,
 * attaches a holder and wires the button to the adapter itself; bindView copies the row's _ID and
 * device_name into that holder; onClick climbs from the button to its row to recover the id. The
 * adapter starts with no cursor, so rows appear only once a cursor is supplied through the
 * CursorAdapter API.
 */
package com.evdetor.mobile.adapter;

import androidx.cursoradapter.widget.CursorAdapter;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import nl.snp.mobile.R;

/**
 * Cursor adapter listing saved Bluetooth devices, each with a delete button.
 */
public class BlueDevCursorAdapter extends CursorAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private OnDeleteListener deleteListener;

    public BlueDevCursorAdapter(Context context, OnDeleteListener deleteListener) {
        // No initial cursor and no automatic requery flag; the owner supplies and refreshes the
        // cursor.
        super(context, null, false);
        this.deleteListener = deleteListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The id is kept on the holder because by the time the button is tapped the cursor has
        // moved on to other rows.
        holder.deviceId = cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("device_name")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.row_blue_dev, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        // One listener serves every row; onClick tells rows apart through the holder, not through
        // the button.
        holder.deleteButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Relies on the delete button being a direct child of the row root, whose tag is the
        // holder set in newView.
        View row = (View) v.getParent();
        ViewHolder holder = (ViewHolder)row.getTag();
        deleteListener.onDelete(holder.deviceId);
    }

    private static class ViewHolder {
        TextView nameView;
        ImageButton deleteButton;
        String deviceId;

        public ViewHolder(View v) {
            this.nameView = (TextView) v.findViewById(R.id.title);
            deleteButton = (ImageButton) v.findViewById(R.id.delete);
        }
    }

    public interface OnDeleteListener {
        void onDelete(String deviceId);
    }

}
