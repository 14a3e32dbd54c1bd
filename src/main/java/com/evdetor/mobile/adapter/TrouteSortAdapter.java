/*
 * Drives a sort menu for troute lists: one checked row per sort label, with an ascending or
 * descending mark on the property currently sorted by. toggleSort builds a new filter spec for the
 * tapped row, keeping the constriction fields, stores it so rows redraw with the new mark, and
 * returns it to the caller. Row positions map to sort properties through a fixed array, so the
 * sort_choices labels must come in the same order: distance, elevation, date, name.
 */
package com.evdetor.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.evdetor.mobile.lib.database.TrouteFilterSpec;

import nl.snp.mobile.R;

public class TrouteSortAdapter extends BaseAdapter {
    private TrouteFilterSpec filterSpec;
    private LayoutInflater inflater;
    private String[] sortLabels;

    /**
     * Indexed by row position; getCount uses the label count, so this array must have at least as
     * many entries as there are labels.
     */
    final static private TrouteFilterSpec.SortProperty[] sortProperties = new TrouteFilterSpec.SortProperty[] {
            TrouteFilterSpec.SortProperty.Distance,
            TrouteFilterSpec.SortProperty.Elevation,
            TrouteFilterSpec.SortProperty.Date,
            TrouteFilterSpec.SortProperty.Name
    };

    public TrouteSortAdapter(Context context, TrouteFilterSpec filterSpec) {
        this.filterSpec = filterSpec;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sortLabels = context.getResources().getStringArray(R.array.sort_choices);
    }

    public TrouteFilterSpec toggleSort(int position) {
        TrouteFilterSpec.SortProperty property = sortProperties[position];
        TrouteFilterSpec.SortDirection direction;

        // Tapping the current property flips its direction; a different property starts
        // descending, e.g. Date Desc then Date gives Date Asc, then Name gives Name Desc.
        if (filterSpec.getSortProperty() == property) {
            direction = filterSpec.getSortDirection() == TrouteFilterSpec.SortDirection.Asc
                    ? TrouteFilterSpec.SortDirection.Desc : TrouteFilterSpec.SortDirection.Asc;
        } else {
            direction = TrouteFilterSpec.SortDirection.Desc;
        }

        // The spec is replaced rather than modified; the adapter's copy drives the check marks and
        // the same object is returned to the caller.
        filterSpec = new TrouteFilterSpec(property, direction,
                filterSpec.getConstrictionParameter(), filterSpec.getConstriction(),
                filterSpec.getConstrictionType());
        notifyDataSetChanged();
        return filterSpec;
    }

    @Override
    public int getCount() {
        return sortLabels.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The simple checked list item layout's root is a CheckedTextView, which the cast below
        // relies on.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
        }

        TrouteFilterSpec.SortProperty property = sortProperties[position];

        CheckedTextView checkedTextView = (CheckedTextView) view;
        checkedTextView.setText(sortLabels[position]);
        if (filterSpec.getSortProperty() == property) {
            if (filterSpec.getSortDirection() == TrouteFilterSpec.SortDirection.Asc) {
                checkedTextView.setCheckMarkDrawable(R.drawable.ic_sort_ascending_black_18dp);
            } else {
                checkedTextView.setCheckMarkDrawable(R.drawable.ic_sort_descending_black_18dp);
            }
        } else {
            // Rows for other properties get a transparent mark, so only the active sort shows an
            // arrow.
            checkedTextView.setCheckMarkDrawable(R.color.transparent);
        }
        return view;
    }
}
