/*
 * Base for jobs that load a resource and pass its bytes to parseStream, taking them from a raw app
 * resource, the server, or a gzipped copy in the cache directory. doWork picks the source: a raw
 * resource id wins outright; otherwise the network is tried unless an error is already set, the
 * job is offline, or cache-first is on and a cache file exists. With caching enabled, the response
 * is teed into a gzipped temp file while parsing and renamed over the cache file only on full
 * success; after failure, offline or cache-first, the cache file is parsed instead. deliver routes
 * a 401 to the handler's onRequestUnauthorized.
 */
package com.evdetor.mobile.lib.jobs.net;

import android.net.Network;

import app.main.RWAppHelper;
import app.resources2.AppUtils;
import app.resources2.ResourceIds;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.lib.util.CacheDirs;
import com.evdetor.mobile.lib.util.KotlinUtilsKt;
import com.evdetor.mobile.lib.util.TeeInputStream;

import logging.Logger2;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

public abstract class CachedNetRequest extends RWAsyncJob {
    /**
     * When true, doWork makes no network call: results come only from the cache, or bad_connect is
     * set if caching is off.
     */
    private boolean offline = false;
    /**
     * Prefers the cache over the network, but only when a non-empty cache file exists; otherwise
     * the request still goes out.
     */
    private boolean cacheFirst = false;
    /**
     * Set together with the bad_connect error when the server could not be reached or the cache
     * could not stand in for it; an out-of-memory failure leaves it false.
     */
    public boolean connectionError = false;
    private boolean firstRun = true;
    private Call call;
    private long startTime;
    /**
     * Despite the name, buildRequest sends these entries as URL query parameters, not HTTP
     * headers; null values are never stored.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    private long createdAt = System.currentTimeMillis();
    /**
     * Gzipped copy of the response being streamed; created by wrapResponseBody, then renamed to
     * the cache file on success or deleted before a cache read.
     */
    private File tempFile;

    // inputs and outputs
    public Network network;

    // Are we currently serving from cache?
    public boolean fromCache = false;

    /*********************************************************************************************
    *   Request Configuration
     * ********************************************************************************************/

    protected boolean isCacheEnabled() { return false; };
    protected boolean isStreamingDisabled() { return false; }
    protected abstract String getPath();
    protected RequestMethod getEndpoint() {
        return RequestMethod.GetMethod.INSTANCE;
    }

    /**
     * The URL starts from the configured server address, and getPath replaces the path verbatim,
     * so it must already be encoded.
     */
    protected HttpUrl.Builder createRequestBuilder() {
        // derive URL and path
        AppUtils.ServerAddress urlStr = AppUtils.getServerAddress(RWAppHelper.getInstance());
        return KotlinUtilsKt.toHttpUrlBuilder(urlStr)
                .encodedPath(getPath());
    }

    // Allow children to customize their HTTP request
    protected void configureRequest(Request.Builder builder) {}

    // Request a raw resource be used instead of loading from network
    protected Integer getRawResId() { return null; };

    /**
     * Returns this so setters can be chained, e.g. request.setOffline(true).setCacheFirst(false).
     */
    public CachedNetRequest setOffline(boolean offline) {
        this.offline = offline;
        return this;
    }

    public CachedNetRequest setCacheFirst(boolean cacheFirst) {
        this.cacheFirst = cacheFirst;
        return this;
    }

    /**
     * The cache location mirrors the request path under netcache with .gz appended: a path of
     * /routes/42.json maps to <cache dir>/netcache/routes/42.json.gz.
     */
    protected File getCacheFile() {
        File folder = new File(
            CacheDirs.getCacheDir(RWAppHelper.getInstance()),
            "netcache"
        );
        return new File(folder, getPath() + ".gz");
    }

    /**
     * An empty file counts as absent, so a zero-length leftover never triggers cache-first.
     */
    private boolean hasCacheFile() {
        File cacheFile = getCacheFile();
        return cacheFile.exists() && cacheFile.length() > 0;
    }

    /**
     * Subclasses override either this, for raw bytes, or parseReader for characters; the reader
     * uses the platform default charset.
     */
    protected void parseStream(InputStream in) throws IOException {
        parseReader(new InputStreamReader(in));
    }

    protected void parseReader(InputStreamReader reader) throws IOException {}

    /**
     * Null values are dropped, so callers can pass optional parameters without checking them.
     */
    public void addHeader(String key, String value) {
        if (value != null){
            headers.put(key, value);
        }
    }

    /*********************************************************************************************
     *   Required RWAsyncJob Members
     * ********************************************************************************************/

    @Override
    public boolean isOfflineCapable() {
        return !offline;
    }

    @Override
    public void doWork() {
        startTime = System.currentTimeMillis();
        // A raw resource replaces both network and cache: it is parsed and doWork returns, leaving
        // any parse failure in error.
        if (getRawResId() != null) {
            consumeStream(RWAppHelper.getInstance().getResources().openRawResource(getRawResId()));
            return;
        }
        boolean useCacheFirst = cacheFirst && hasCacheFile();
        // error may already be set before this runs, as UploadPhotoRequest does when its body
        // cannot be built; then no request is sent and the cache branch below decides the outcome.
        if (error == null && !offline && !useCacheFirst) {
            HttpUrl url = buildRequest();
            RequestMethod endpoint = getEndpoint();
            // Log label such as POST:/upload/photos.json.
            String label = endpoint.getMethod() + ":" + url.encodedPath();
            Logger2.debug("%s begin", label);

            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.cacheControl(new CacheControl.Builder().maxAge(10, TimeUnit.DAYS).build());

                builder.addHeader("Accept", "application/json");

                // Allow subclass to customize request
                configureRequest(builder);

                // Apply HTTP method
                try {
                    // OkHttp throws IllegalArgumentException here when the body does not suit the
                    // method, for example a POST given a null body or a GET given one.
                    builder.method(endpoint.getMethod(), endpoint.getBody());
                } catch (IllegalArgumentException e) {
                    // The method rejected the body: report it and retry with an empty form body
                    builder.method(endpoint.getMethod(), new FormBody.Builder().build());
                    FirebaseCrashlytics.getInstance().recordException(new Exception(getEndpoint() + " request violates body: " + getClass().getSimpleName(), e));
                }

                OkHttpClient client = HttpClients.Companion.getClientForNetwork(network);
                call = client.newCall(builder.build());
                Response response = call.execute();
                // Stored before parsing, so deliver can still see a 401 even when the body fails
                // to parse.
                responseCode = response.code();

                // Consume a stream (cache to file if corresponding methods are overridden)
                consumeStream(wrapResponseBody(response.body()));

                call = null;
            } catch (SSLException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger2.debug("SSL exception: %s", e.getMessage());
                error = RWAppHelper.getInstance().getString(ResourceIds.bad_connect);
                connectionError = true;
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger2.error(e);
                error = RWAppHelper.getInstance().getString(ResourceIds.bad_connect);
                connectionError = true;
            } catch (OutOfMemoryError e) {
                error = RWAppHelper.getInstance().getString(ResourceIds.bad_memory);
            }

            if (error == null) {
                // Set the cache file to this stream if enabled on this request
                if (isCacheEnabled() && !isStreamingDisabled() && tempFile != null && tempFile.exists()) {
                    tempFile.renameTo(getCacheFile());
                }
            }

            if (error == null) {
                Logger2.debug("%s finished: status %d", label, responseCode);
            } else {
                Logger2.debug("%s error: status %d, connErr %b, error '%s'", label, responseCode, connectionError, error);
            }
        }

        // If networking failed or was skipped, or the cache is preferred, use the cache
        if ((error != null || offline || useCacheFirst) && isCacheEnabled()) {
            // Keeps the network error so that a failed cache read can restore it instead of
            // reporting the cache error.
            String netError = error;

            // Remove any in progress cache file write operations
            if (tempFile != null && tempFile.exists()) {
                // A partly written temp file is discarded so it can never later be renamed over
                // the cache.
                tempFile.delete();
            }

            // See if we have a valid cache file
            File cacheFile = getCacheFile();
            boolean consumed = false;
            if (cacheFile.exists() && cacheFile.length() > 0) {
                try {
                    // Read back through GZIPInputStream because wrapResponseBody wrote the file
                    // with GZIPOutputStream.
                    consumed = consumeStream(new GZIPInputStream(new FileInputStream(cacheFile)));
                } catch(IOException e) {
                    // Unable to consume here, just continue
                    error = e.getMessage();
                }
            } else {
                Logger2.warn("handle: cache file does not exist or is empty: %s", cacheFile.getAbsolutePath());
            }

            if (consumed) {
                // Successfully read cache file, don't report an error
                error = null;
                // Tells callers the result came from the cache rather than the network.
                fromCache = true;
            } else {
                Logger2.debug("handle: Failed to read cache file %s: %s", cacheFile.getAbsolutePath(), error);

                // If we had an error before reading the cache, restore it
                if (netError == null) {
                    // No network error means the network was skipped (offline or cache-first), so
                    // a cache miss is reported as a connection failure.
                    error = RWAppHelper.getInstance().getString(ResourceIds.bad_connect);
                    connectionError = true;
                } else {
                    error = netError;
                }
            }
        } else if (offline && !isCacheEnabled()) {
            // Offline without caching fails with bad_connect but, unlike the cache-miss case
            // above, does not set connectionError.
            error = RWAppHelper.getInstance().getString(ResourceIds.bad_connect);
        }
    }

    /**
     * Appends each headers entry as an encoded query parameter; HashMap iteration gives those
     * parameters no fixed order.
     */
    protected HttpUrl buildRequest() {
        HttpUrl.Builder urlBuilder = createRequestBuilder();

        // Add all extra entries to the URL
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }

        HttpUrl url = urlBuilder.build();
        Logger2.debug("Loading: %s", url.toString());
        return url;
    }

    @Override
    public void deliver(AsyncRequestHandler handler) {
        if (firstRun) {
            firstRun = false;
        }

        // A 401 bypasses normal delivery: the job is marked failed and the handler's
        // onRequestUnauthorized method is invoked by name.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            notifyFailure();
            invokeHandler(handler, "onRequestUnauthorized");
        } else {
            super.deliver(handler);
        }
    }

    /*********************************************************************************************
     *   Convenience Methods
     * ********************************************************************************************/

    private boolean consumeStream(InputStream in) {
        // Returns true only if parsing finishes without an exception; on failure, error holds the
        // exception's localized message, and false lets the cache fallback restore the earlier
        // network error. interceptErrorResponse may substitute the stream before parsing.
        Exception thrown = null;
        try {
            // Intercept error response
            in = GlobalNetworkErrorSignaller.INSTANCE.interceptErrorResponse(this, in);

            // Parse request
            parseStream(in);

            // Finished, close the stream
            in.close();
        } catch(IOException ioe) {
            // IOExceptions are not sent to Crashlytics. Any failure sets error to its message, and
            // the stream is still closed.
            thrown = ioe;
        } catch(Exception e) {
            // Report unexpected failures while parsing the body
            thrown = e;
            FirebaseCrashlytics.getInstance().recordException(thrown);
        } finally {
            try {
                // This close covers the failure paths; the close inside the try runs only after a
                // successful parse.
                in.close();
            } catch (IOException ignored) {
            }
        }

        if(thrown != null) {
            error = thrown.getLocalizedMessage();
            Logger2.error(thrown);
            return false;
        }
        return true;
    }

    /**
     * With caching on and streaming allowed, the body is wrapped in a TeeInputStream whose second
     * output is a gzip stream into a new temp file beside the cache file. If the temp file cannot
     * be created, the failure is reported and the plain body stream is returned, so parsing still
     * happens but nothing is cached.
     */
    private InputStream wrapResponseBody(ResponseBody body) {
        if (isCacheEnabled() && !isStreamingDisabled()) {
            // Set up temporary response handling
            try {
                File folder = getCacheFile().getParentFile();

                // Create folder if necessary
                if (folder != null && !folder.exists()) {
                    // mkdirs also creates nested folders, such as netcache/routes for the path
                    // /routes/42.json.
                    folder.mkdirs();
                }

                // Create our tempfile
                tempFile = File.createTempFile("rwnet", ".ctemp", folder);

                // Setup the output stream which will write to the temp file
                OutputStream out = new GZIPOutputStream(new FileOutputStream(tempFile));
                return new TeeInputStream(body.byteStream(), out);
            } catch (IOException e) {
                Exception ex = new Exception("Unable to create temp file: " + getCacheFile().getParentFile().getPath(), e);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        return body.byteStream();
    }
}
