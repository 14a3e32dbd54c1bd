// Stand-in for the Mobile Vision barcode scanner (play-services-vision): its detector runs in the
// Play services app, which is not here, so no barcode is ever found and codes are typed instead.
// The camera source cannot start here: start() fails, which the scanning screen answers by showing
// its form again.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;
import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private CameraSource() {}

    public CameraSource start(SurfaceHolder holder) throws IOException {
        throw new IOException("No camera barcode detector without Google Play services");
    }

    public void stop() {}

    public void release() {}

    public static class Builder {
        public Builder(Context context, Detector<?> detector) {}

        public Builder setAutoFocusEnabled(boolean enabled) { return this; }

        public Builder setFacing(int facing) { return this; }

        public Builder setRequestedPreviewSize(int width, int height) { return this; }

        public CameraSource build() { return new CameraSource(); }
    }
}
