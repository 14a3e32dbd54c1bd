/*
 * Imports ride recordings that a paired wearable stored as data items into the local trip
 * database, then deletes them from the wearable. For each item, the "trip" asset is opened through
 * the Wearable DataClient, read as gzip-compressed JSON track points, and stored as a new local
 * trip. A ride's URI is queued for deletion only when its import finished without error. A static
 * semaphore lets only one instance run the import at a time. The work blocks on Tasks.await, which
 * may not be called on the main thread.
 */
package app.jobs;

import android.annotation.TargetApi;
import android.net.Uri;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.stream.JsonReader;
import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.core.model.TrackPoint;
import com.evdetor.mobile.lib.model.api.deserializers.RWTrackTypeAdapter;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata;
import com.evdetor.mobile.lib.provider.RoutesProvider;
import com.evdetor.mobile.service.upload.UploadService;

import app.database.TrouteDao;

import logging.Logger2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

@TargetApi(11)
public class TripUploadJob extends RWAsyncJob {
    /**
     * It is static with one permit, so it is shared by every instance of the job.
     */
    private static final Semaphore uploadLock = new Semaphore(1);

    /**
     * Filled by queueRide with the URIs of imported rides and read by doWork to delete them.
     */
    private LinkedList<Uri> pendingUris = new LinkedList<>();
    /**
     * Each constructor sets only one of rideList or rideSource; doWork checks rideSource first.
     */
    private LinkedList<DataItem> rideList;
    private DataClient wearableClient;
    /**
     * doWork releases this buffer at its end, whether or not it got the lock.
     */
    private DataItemBuffer rideSource;

    public TripUploadJob(LinkedList<DataItem> rideList) {
        wearableClient =
                Wearable.getDataClient(RWApp.getApp());
        this.rideList = rideList;
    }

    public TripUploadJob(DataItemBuffer rideSource) {
        wearableClient =
                Wearable.getDataClient(RWApp.getApp());
        this.rideSource = rideSource;
    }

    private void queueRide(DataItem ride) {
        Uri uri = ride.getUri();

        DataClient dataClient = wearableClient;
        Asset asset = DataMapItem.fromDataItem(ride).getDataMap().getAsset("trip");
        // The URI is queued only on success, so failed rides stay on the wearable.
        if (uploadTrip(dataClient.getFdForAsset(asset))) {
            pendingUris.add(uri);
        }
    }

    /**
     * Returns true only when the stream opened, parsed and produced a new local trip;
     * rideException serves only as a failure marker and is never thrown.
     */
    private boolean uploadTrip(Task<DataClient.GetFdForAssetResponse> loadAssetTask) {
        Exception rideException = null;

        if(loadAssetTask == null)
            return false;

        DataClient.GetFdForAssetResponse result = null;
        InputStream tripInputStream = null;
        try {
            // This blocks until the asset descriptor is ready; any failure leaves tripInputStream
            // null, and the ride is marked failed below.
            result = Tasks.await(loadAssetTask);
            tripInputStream = result.getInputStream();
        } catch (Exception e) {
            Logger2.d("Could not open ride stream: %s", e.getLocalizedMessage());
        }

        if(tripInputStream != null) {
            JsonReader jsonReader = null;
            try {
                RWTrackTypeAdapter adapter = new RWTrackTypeAdapter();
                jsonReader = new JsonReader(
                            new InputStreamReader(
                                    new GZIPInputStream(tripInputStream)));
                ArrayList<TrackPoint> pointList = adapter.readTrackPoints(jsonReader);
                jsonReader.close();

                // A null id means the trip could not be created, and the ride counts as failed.
                TrouteLocalId localTrouteId = TrouteDao.createLocalTrip();
                if (localTrouteId != null) {
                    int pointCount = RoutesProvider.Companion.insertWearPoints(localTrouteId,
                            pointList);

                    Logger2.d("Inserted %d points", pointCount);

                    TrouteMetadata metaData = new TrouteMetadata(localTrouteId, null);
                    metaData.getAutoSave().setValue("true");
                    metaData.getDeviceType().setValue("wearable");
                    TrouteDao.updateWithDefaults(localTrouteId);
                } else {
                    Logger2.i("failed to create new trip");
                    rideException = new Exception("failed to create new trip");
                }

            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from decompressing or parsing marks the ride as failed.
                rideException = e;
            } finally {
                try {
                    // Closing the reader closes the chained GZIP and raw streams. If the reader
                    // was never built, for example because the GZIPInputStream constructor threw
                    // on a bad header, the raw stream is closed directly.
                    if (jsonReader != null) {
                        jsonReader.close();
                    } else {
                        tripInputStream.close();
                    }
                } catch (IOException e) {
                    Logger2.d("Could not close ride stream: %s", e.getLocalizedMessage());
                }
            }
        } else {
            rideException = new Exception("Input Stream was Null");
        }

        // result is non-null even when opening its stream failed, so it is released here in either
        // case.
        if(result != null)
            result.release();

        return rideException == null;
    }

    @Override
    public void doWork() {
        // tryAcquire does not wait: when another job holds the lock, this one only releases its
        // buffer.
        if(uploadLock.tryAcquire()) {
            try {
            if(rideSource != null) {
                for(DataItem ride : rideSource) {
                    queueRide(ride);
                }
            } else {
                for(DataItem ride : rideList) {
                    queueRide(ride);
                }
            }

            // The upload service starts once all rides have been tried, even if none succeeded.
            UploadService.Companion.startService(RWApp.getApp());

            // Remove the rides that were stored successfully from the wearable
            for(Uri uri : pendingUris) {
                try {
                    // A failed deletion is logged, and the loop continues with the next URI.
                    Logger2.d("Deleted %d rides.", Tasks.await(wearableClient.deleteDataItems(uri, 0)));
                } catch (Exception e) {
                    Logger2.d("Failed to delete ride: %s", e.getLocalizedMessage());
                }
            }

            } finally {
                // Releasing in finally keeps an exception during the import from blocking every
                // later job.
                uploadLock.release();
            }
        }
        // This is outside the lock so the buffer is freed even when the job skipped its work.
        if(rideSource != null) {
            rideSource.release();
        }
    }
}
