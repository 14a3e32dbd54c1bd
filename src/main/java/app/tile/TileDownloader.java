/*
 * Serves raw tile bytes for one layer: fetchTile looks up the cached stub for (x, y, z) through
 * TileCache, lets downloadTile refresh it with an ETag-conditional HTTP GET, and writes the stub
 * back with a flag saying whether fresh data arrived. When a download brought new data, the latest
 * tile recorded for the layer is stored again under a lock. If bytes are still missing and the
 * caller passed byPass, the base class builds a substitute image from the parent tile, which is
 * returned as PNG bytes.
 */
package app.tile;

import app.main.RWAppHelper;
import android.content.Context;
import android.graphics.Bitmap;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.lib.jobs.net.HttpClients;
import com.evdetor.mobile.lib.model.TileStub;

import logging.Logger2;
import app.database.TileCache;
import app.mbtiles.TileSource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class TileDownloader extends TileSourceBase {
    private final String urlTemplate;
    private int layerId;

    /**
     * One shared client from HttpClients serves every request this downloader makes.
     */
    private OkHttpClient client = HttpClients.getDefaultClient();

    public TileDownloader(Context context, TileSource source) {
        super();

        this.urlTemplate = source.getUrlTemplate();
        this.layerId = source.getSourceId();
    }

    @Override
    @SneakyThrows
    public byte[] fetchTile(int x, int y, int z, boolean byPass) {
        // downloadTile reads and overwrites this stub's data and etag, so the same object carries
        // the result through the rest of the method.
        TileStub stub = loadStub(x, y, z);

        boolean changed = false;
        try {
            changed = downloadTile(stub);
            // Reached only when the download did not throw; changed is true only for new bytes
            // that came with a non-empty ETag.
            TileCache.store(stub, changed);
        } catch (IOException e) {
            Logger2.error(e);
            // A failed request leaves the stub unstored here and skips the re-store below.
            changed = false;
        }

        if (changed) {
            // Locks on the template string object, so concurrent fetches through this downloader
            // re-store the layer's latest tile one at a time.
            synchronized (urlTemplate) {
                TileStub s = TileCache.findLatestTile(this.layerId);
                if (s != null) {
                    TileCache.store(s, false);
                }
            }
        }

        // Only callers that pass byPass get a substitute for an empty tile; the stub is saved
        // without an ETag before its bytes are replaced.
        if (byPass && (stub.data == null || stub.data.length == 0)) {
            stub.etag = null;
            TileCache.store(stub, false);
            Bitmap bitmap = createBitmapFor(stub);
            if (bitmap != null) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                stub.data = byteStream.toByteArray();
                bitmap.recycle();
            }
        }

        // SneakyThrows lets this checked exception leave a method that declares none.
        if (stub.data == null)
            throw new IOException("Could not load tile");

        return stub.data;
    }

    /**
     * Returns true only when new bytes were read and the server sent a non-empty ETag; a body
     * without an ETag still replaces stub.data but reports false.
     */
    public boolean downloadTile(TileStub stub) throws IOException {
        boolean kill   = (stub.data != null) && (stub.data.length > 0);
        // A stub with an ETag, non-empty data and keep above zero is used as is; for example etag
        // set, 100 bytes and keep 1 return false with no request.
        boolean expire = (stub.etag != null) && kill && (stub.keep > 0);
        if (expire) return false;

        if (RWAppHelper.getInstance().isOffline()) return false;

        URL url = buildUrl(stub);
        Logger2.debug("Processing " + url.toString() + " length: " + (stub.data == null ? 0 : stub.data.length));
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // The conditional header is sent only when there are cached bytes to fall back on if the
        // server answers 304.
        if (stub.etag != null && !"".equals(stub.etag) && stub.data != null && stub.data.length > 0) {
            requestBuilder.addHeader("If-None-Match", stub.etag);
        }
        Request request = requestBuilder.build();

        Logger2.debug("Downloading %s", url.toString());
        Response result = client.newCall(request).execute();

        // Any non-2xx answer, 304 and 404 included, leaves the stub untouched.
        if (result.code() == 304 || result.code() == 404 || !result.isSuccessful()) {
            Logger2.debug("Not downloading %s", url.toString());
            // not modified...
            result.close();
            return false;
        }

        ResponseBody responseBody = result.body();
        if (responseBody == null) {
            Logger2.warn("Null body for %s", url.toString());
            return false;
        }

        try {
            byte[] data = responseBody.bytes();
            stub.data = data;
            Logger2.debug("Downloaded: %s", url.toString());
            responseBody.close();

        } catch (IOException e) {
            Logger2.debug("Download Failed: %s", url.toString());
            return false;
        }

        String etag = result.header("ETag");
        // A response without an ETag header clears the stub's ETag.
        stub.etag = etag;

        return (etag != null) && (!etag.isEmpty());
    }

    private URL buildUrl(TileStub tile) {
        URL url = null;
        try {
            // Arguments fill the template in z, x, y order; for example "%d/%d/%d" with z 5, x 10,
            // y 12 gives "5/10/12".
            url = new URL(String.format(urlTemplate, tile.z, tile.x, tile.y));
        } catch (MalformedURLException e) {
            // an invalid template leaves the url null
        }
        return url;
    }

    @Override
    protected TileStub loadStub(int x, int y, int z) {
        // Stubs are keyed by coordinates plus the layer id taken from the TileSource.
        return TileCache.findTile(x, y, z, layerId);
    }
}
