// Stand-in for the Mobile Vision barcode scanner (play-services-vision): its detector runs in the
// Play services app, which is not here, so no barcode is ever found and codes are typed instead.
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {}
}
