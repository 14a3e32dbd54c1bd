// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

import android.net.Uri;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataClient {
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;
    private final Map<String, DataItem> items = new LinkedHashMap<>();

    DataClient() {}

    public synchronized Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(request.getUri(), request.dataMap);
        items.put(request.getUri().getPath(), item);
        return Tasks.forResult(item);
    }

    public synchronized Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
        List<DataItem> found = new ArrayList<>();
        for (DataItem item : items.values()) {
            if (matches(item.getUri().getPath(), uri.getPath(), filterType)) found.add(item);
        }
        return Tasks.forResult(new DataItemBuffer(found));
    }

    public Task<Integer> deleteDataItems(Uri uri) { return deleteDataItems(uri, FILTER_LITERAL); }

    public synchronized Task<Integer> deleteDataItems(Uri uri, int filterType) {
        int deleted = 0;
        for (Iterator<String> it = items.keySet().iterator(); it.hasNext(); ) {
            if (matches(it.next(), uri.getPath(), filterType)) { it.remove(); deleted++; }
        }
        return Tasks.forResult(deleted);
    }

    /** Assets come from a watch: the bytes of one it synced are read back; any other is unavailable. */
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        if (asset != null && asset.data != null) {
            return Tasks.forResult(new GetFdForAssetResponse(new java.io.ByteArrayInputStream(asset.data)));
        }
        return Tasks.forException(new ApiException(new Status(4005, "Asset unavailable")));
    }

    private static boolean matches(String path, String wanted, int filterType) {
        return filterType == FILTER_PREFIX ? path.startsWith(wanted) : path.equals(wanted);
    }

    public static class GetFdForAssetResponse {
        private final InputStream stream;

        GetFdForAssetResponse(InputStream stream) { this.stream = stream; }

        public InputStream getInputStream() { return stream; }

        public void release() {}
    }

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer events);
    }
}
