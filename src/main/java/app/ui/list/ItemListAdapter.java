/*
 * Base BaseAdapter that serves rows from a List and leaves the filling of each row to subclasses.
 * For each position, getView picks either a header layout or a plain title/subtitle layout. It
 * inflates a new row or reuses a recycled one, keeping a ViewHolder in the view's tag. It then
 * passes the item and holder to bindHeader or bindItem.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.selection.ActionListener;

import java.util.List;

import nl.snp.mobile.R;

abstract public class ItemListAdapter<T> extends BaseAdapter {
    private List<T> items;
    private ActionListener loadMoreListener;

    protected LayoutInflater inflater;
    protected Context context;

    public ItemListAdapter(Context context, List<T> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    protected abstract boolean useHeaders();

    @Override
    public int getCount() {
        // A null list is treated as empty, so the count is zero.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    protected T getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (loadMoreListener != null && (items.size() - position) < 4) {
            loadMoreListener.onAction();
        }
        T item = items.get(position);

        // Header rows exist only when the subclass enables them. In that case any view type other
        // than 0 marks a header. BaseAdapter's default getItemViewType returns 0 unless a subclass
        // overrides it.
        boolean isHeader = useHeaders() && getItemViewType(position) != 0;
        int layout = isHeader ? R.layout.row_header : R.layout.row_simple_title_sub;

        View v;
        ViewHolder holder;

        // Only newly inflated rows run the findViewById lookups. Their holder is stored in the
        // tag, so recycled rows reuse it.
        if (convertView == null) {
            v = inflater.inflate(layout, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        if (isHeader) {
            bindHeader(item, holder);
        } else {
            bindItem(item, holder);
        }

        return v;
    }

    protected abstract void bindItem(T item, ViewHolder holder);

    protected abstract void bindHeader(T item, ViewHolder holder);

    /**
     * Caches the photo, title and two subtitle views of one row, so the lookups run once per
     * inflated row.
     */
    protected static class ViewHolder {
        public ImageView photo;
        public TextView title;
        public TextView subtitle1;
        public TextView subtitle2;

        public ViewHolder(View v) {
            photo = (ImageView) v.findViewById(R.id.photo);
            title = (TextView) v.findViewById(R.id.title);
            subtitle1 = (TextView) v.findViewById(R.id.subtitle_1);
            subtitle2 = (TextView) v.findViewById(R.id.subtitle_2);
        }
    }
}
