/*
 * Holds a photo id on an RWAsyncJob and reports onPhotoDeleteEvent as its success method name.
 */
package app.jobs2;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

public class PhotoDeleteJob extends RWAsyncJob {
    public PhotoDeleteJob(String photoId) {
        this.photoId = photoId;
    }

    @Override
    protected String getSuccessMethodName() {
        return "onPhotoDeleteEvent";
    }

    public String photoId;
}
