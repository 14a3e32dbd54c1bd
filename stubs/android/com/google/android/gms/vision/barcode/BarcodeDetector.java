// Stand-in for the Mobile Vision barcode scanner (play-services-vision): its detector runs in the
// Play services app, which is not here, so no barcode is ever found and codes are typed instead.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {
    private BarcodeDetector() {}

    public static class Builder {
        public Builder(Context context) {}

        public BarcodeDetector build() { return new BarcodeDetector(); }
    }
}
