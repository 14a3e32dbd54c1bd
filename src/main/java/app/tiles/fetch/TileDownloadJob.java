/*
 * Downloads one map tile over HTTP and, when the server supplies an entity tag, stores it in the
 * tile cache. doWork builds the tile URL from the tile's z, x and y and runs the request
 * synchronously on the shared default client. It records the outcome in the job's error field and
 * in the public failed and tileUrl fields.
 */
package app.tiles.fetch;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.lib.jobs.net.HttpClients;
import com.evdetor.mobile.lib.model.TileStub;

import app.database.TileCache;

import logging.Logger2;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class TileDownloadJob extends RWAsyncJob {
    private TileStub tile;
    public URL tileUrl = null;
    public boolean failed = false;

    public TileDownloadJob(TileStub tile) {
        this.tile = tile;
    }

    @Override
    public void doWork() {
        // Does nothing if an error is already recorded on the job.
        if (error == null) {
            try {
                URL url = buildUrl(tile);
                // Set before the request, so the attempted address stays visible when the download
                // fails.
                tileUrl = url;

                Request.Builder requestBuilder = new Request.Builder().url(url);

                Response response = HttpClients.Companion.getDefaultClient().newCall(requestBuilder.build()).execute();
                ResponseBody body = response.body();

                if (response.code() == 200 && body != null) {
                    tile.data = body.bytes();
                    Logger2.d(url.toString() + " " + tile.data.length + " bytes");
                    if (tile.data.length > 0) {
                        // Set the etag on our tile object
                        tile.etag = response.header("ETag");

                        // Tiles without a non-empty ETag keep their data on the tile object but
                        // are not cached.
                        if (tile.etag != null && !tile.etag.isEmpty()) {
                            // Save body of response to cache
                            TileCache.store(tile, true);
                        }
                    }
                } else {
                    response.close();
                    error = "Empty response";
                }
            } catch (IOException e) {
                // Only I/O errors set failed; any other exception leaves it false and just records
                // its message.
                failed = true;
                error = e.getLocalizedMessage();
            }
            catch(Exception e) {
                error = e.getLocalizedMessage();
            }
        }
    }

    private URL buildUrl(TileStub tile) {
        URL url = null;
        try {
           url = new URL(String.format("https://tiles.cyclemap.example/map-512/%1$d/%2$d/%3$d.png", tile.z, tile.x, tile.y));
        } catch (MalformedURLException e) {
        }
        return url;
    }

    @Override
    public boolean isOfflineCapable() {
        return true;
    }
}
