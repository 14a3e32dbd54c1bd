// Stand-in for the Mobile Vision barcode scanner (play-services-vision): its detector runs in the
// Play services app, which is not here, so no barcode is ever found and codes are typed instead.
package com.google.android.gms.vision;

public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;

    private MultiProcessor(Factory<T> factory) { this.factory = factory; }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) { this.factory = factory; }

        public MultiProcessor<T> build() { return new MultiProcessor<>(factory); }
    }
}
