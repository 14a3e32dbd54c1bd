/*
 * Builds a request for one photo by id: getPath puts the id into "/photos/<id>.json" and
 * getEndpoint returns RequestMethod.DeleteMethod.INSTANCE. A closure string rides along, set
 * through the chainable setClosure and read back with getClosure.
 */
package app.jobs.photos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.jobs.net.ParsedRequest;

import com.evdetor.mobile.lib.jobs.net.RequestMethod;

public class PhotoFetchJob extends ParsedRequest {
    private String photoId;
    private String closure;

    public PhotoFetchJob(String photoId) {
        this.photoId = photoId;
    }

    /**
     * Carries the local photo id, so a handler can find the photo's row again.
     */
    public PhotoFetchJob setClosure(String closure) {
        this.closure = closure;
        return this;
    }

    public String getClosure() {
        return closure;
    }

    @Nullable
    @Override
    protected RequestMethod getEndpoint() {
        return RequestMethod.DeleteMethod.INSTANCE;
    }

    @NonNull
    @Override
    protected String getPath() {
        // With photoId "abc" this gives "/photos/abc.json". A null id is formatted as
        // "/photos/null.json".
        return String.format("/photos/%s.json", photoId);
    }
}
