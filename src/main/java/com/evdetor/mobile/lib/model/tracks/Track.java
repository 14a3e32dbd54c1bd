/*
 * Collects TrackPoints into a track and keeps running bounds, per-type minimum and maximum values,
 * a tau estimate and interpolators as points arrive. Once the points are in, build fixes the
 * bounds and runGenerators derives arrows, mileage markers, grade segments, and surface and color
 * spans. Points can instead be added as stubs, which record only the point and its bounds, and
 * then processed in one pass by buildFromStubs. The doNotGenerateMetadata flag stops addPoint from
 * feeding interpolators and turns off all generator output.
 */
package com.evdetor.mobile.lib.model.tracks;

import track.interpolation.InterpolationContext;

import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.LatLngBounds;
import com.evdetor.mobile.core.model.RWConvertBase;
import com.evdetor.mobile.core.model.TrackPoint;
import com.evdetor.mobile.lib.model.Account;
import com.evdetor.mobile.lib.model.experiences.Experience;
import com.evdetor.mobile.lib.model.tracks.generators.ArrowGenerator;
import com.evdetor.mobile.lib.model.tracks.generators.GradeGenerator;
import com.evdetor.mobile.lib.model.tracks.generators.MileageGenerator;
import com.evdetor.mobile.lib.model.tracks.generators.MultiGenerator;
import com.evdetor.mobile.lib.model.tracks.generators.TauGenerator;
import com.evdetor.mobile.lib.util.TrackUtilsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Track {
    /**
     * The ordinal of each type indexes the maxes, mins, hasDataType and invalids arrays, so adding
     * or reordering types must keep invalids in step.
     */
    public enum DataType {
        ELEVATION, HR, CAD, WATTS, SPEED, GRADE, TEMP, TIME
    }

    public List<TrackPoint> points;
    public List<GradeSegment> gradeSegments = new ArrayList<GradeSegment>(0);
    public List<TrackSpan<SurfaceType>> surfaceTypes = new ArrayList<>(0);
    public List<TrackSpan<Integer>> colors = new ArrayList<>(0);
    public List<TrackMileage> mileage;
    public List<TrackArrow> arrows;
    private LatLngBounds bounds;
    private LatLngBounds.Builder boundsBuilder;
    private TauGenerator tauGenerator;
    private boolean[] hasDataType;
    private double[] maxes;
    private double[] mins;
    private InterpolationContext interpolators;
    private boolean doNotGenerateMetadata;

    public transient boolean invalid = false;
    /**
     * No method of this class takes this lock.
     */
    public ReentrantLock pointsLock = new ReentrantLock();

    public Track(int maxSize) { this(maxSize, false); }

    public Track(int maxSize, boolean doNotGenerateMetadata) {
        this.tauGenerator = new TauGenerator();
        this.initMinMaxBools();
        this.doNotGenerateMetadata = doNotGenerateMetadata;
        points = new ArrayList<>(maxSize);
        boundsBuilder = new LatLngBounds.Builder();
    }

    /**
     * Same as the sized constructor with capacity 100, and doNotGenerateMetadata left false.
     */
    public Track() {
        this.tauGenerator = new TauGenerator();
        this.initMinMaxBools();
        points = new ArrayList<>(100);
        boundsBuilder = new LatLngBounds.Builder();
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public double getMax(DataType type) {
        return maxes[type.ordinal()];
    }

    public double getMin(DataType type) {
        return mins[type.ordinal()];
    }

    /**
     * A value equal to its type's entry is treated as missing and ignored by updateMinMax, for
     * example elevation -6000 or temperature -274.
     */
    public static final double[] invalids = new double[]{
            -6000,//ELEVATION
            -1,//HR
            -1,//CAD
            -1,//WATTS
            -1,//SPEED
            -274,//GRADE
            -274,//TEMP
            -1//TIME
    };

    public void addPoint(TrackPoint pt) {
        // points.size() before the add is the index the new point will get.
        if (!this.doNotGenerateMetadata) getInterpolators().addPoint(pt, points.size());
        points.add(pt);
        this.tauGenerator.addPoint(pt);
        this.addToBounds(pt);
        this.addMinMax(pt);
    }

    /**
     * Records only the point and its bounds. Min/max values and interpolators wait for
     * buildFromStubs, and the tau generator never sees stub points.
     */
    public void addPointStub(TrackPoint pt) {
        points.add(pt);
        this.addToBounds(pt);
    }

    public void buildFromStubs() {
        this.initMinMaxBools();
        int index = 0;
        for (TrackPoint point : points) {
            // Times are divided by 1000 in place, so calling this twice would scale them down
            // again. The min/max arrays are reset first so they reflect only this pass.
            point.time /= 1000;
            this.addMinMax(point);
            getInterpolators().addPoint(point, index);
            index++;
        }
    }

    public void build(){
        // An empty track still gets bounds around (0, 0).
        if(!hasPoints()) {
            boundsBuilder.include(new LatLng(0.0, 0.0));
        }
        try {
            bounds = boundsBuilder.build();
            // The builder restarts after a successful build, so later points form new bounds
            // rather than extending the old ones. If build throws IllegalStateException, the
            // previous bounds are kept.
            boundsBuilder = new LatLngBounds.Builder();
        } catch(IllegalStateException e){}
    }

    private void addToBounds(TrackPoint pt){
        LatLng latLng = pt.getPos();
        if(latLng != null) {
            boundsBuilder.include(latLng);
        }
    }

    public InterpolationContext getInterpolators() {
        if (this.interpolators == null) this.interpolators = new InterpolationContext(this);
        return this.interpolators;
    }

    public void runGenerators() {

        if (!this.hasPoints()) return;

        if (!this.doNotGenerateMetadata) {
            ArrowGenerator arrowGen = new ArrowGenerator();
            MileageGenerator mileageGen = new MileageGenerator(RWConvertBase.metric);
            // The tau estimate from every added point sets up the grade generator, and
            // MultiGenerator feeds all three generators in one pass.
            GradeGenerator gradeGen = new GradeGenerator(this.tauGenerator.calculateTau());
            MultiGenerator multi = new MultiGenerator(Arrays.asList(new MultiGenerator.Generator[]{arrowGen, mileageGen, gradeGen}));

            multi.handle(this.points);

            gradeGen.addLastGrade();
            gradeGen.logEles();
            // Grade is not covered by addMinMax, so its presence and range come from the
            // generator.
            this.hasDataType[Track.DataType.GRADE.ordinal()] = true;
            this.mins[Track.DataType.GRADE.ordinal()] = gradeGen.getMin();
            this.maxes[Track.DataType.GRADE.ordinal()] = gradeGen.getMax();
            this.gradeSegments = gradeGen.getSegs();

            this.arrows = arrowGen.getMarkers();
            this.mileage = mileageGen.getMarkers();
            // Surface spans are built only when that lab is enabled and no experience is active;
            // otherwise the list is emptied.
            if (Account.get().labEnabled(Account.Labs.SurfaceTypes) && !Experience.Companion.active()) {
                this.surfaceTypes = TrackUtilsKt.getSurfaceSpans(this);
            } else {
                this.surfaceTypes = new ArrayList<>();
            }
            this.colors = TrackUtilsKt.getSpansByColor(this);
        }
    }

    public boolean hasPoints() {
        return points.size() > 0;
    }

    private void initMinMaxBools() {
        int nTypes = DataType.values().length;
        this.maxes = new double[nTypes];
        this.mins = new double[nTypes];
        this.hasDataType = new boolean[nTypes];
    }

    private void addMinMax(TrackPoint point) {
        this.updateMinMax(point.getEle(), Track.DataType.ELEVATION.ordinal());
        this.updateMinMax(point.speed, Track.DataType.SPEED.ordinal());
        this.updateMinMax(point.hr,Track.DataType.HR.ordinal());
        this.updateMinMax(point.watts,Track.DataType.WATTS.ordinal());
        this.updateMinMax(point.temp,Track.DataType.TEMP.ordinal());
        this.updateMinMax(point.cad,Track.DataType.CAD.ordinal());
        this.updateMinMax(point.time,Track.DataType.TIME.ordinal());
    }

    private void updateMinMax(double value, int index) {
        // For elevation values -6000, 100, 50, the first is skipped, 100 sets both min and max,
        // and 50 lowers the min, giving a range of 50 to 100.
        if (value == Track.invalids[index]) return; // Invalid value
        if (!this.hasDataType[index]) { // First found value
            this.hasDataType[index] = true;
            this.maxes[index] = value;
            this.mins[index] = value;
            return;
        }

        if (value > this.maxes[index]) this.maxes[index] = value;
        if (value < this.mins[index]) this.mins[index] = value;
    }

    public boolean hasData(Track.DataType type) {
        return this.hasDataType[type.ordinal()];
    }

    public int size() {
        return points.size();
    }

    public TrackPoint getLastPoint() {
        if (points.size() > 0) {
            return points.get(points.size() - 1);
        }

        // For an empty track, a new placeholder point at (0, 0) is returned, and it is not added
        // to points.
        return new TrackPoint(new LatLng(0, 0), 500.0F);
    }

    public boolean hasSecondaryData(){
        // Elevation and time are not counted. Grade is set by runGenerators whenever it generates
        // metadata, so after such a call this returns true.
        return this.hasData(Track.DataType.SPEED) || //calculated speed
                this.hasData(Track.DataType.HR) ||
                this.hasData(Track.DataType.WATTS) ||
                this.hasData(Track.DataType.TEMP) ||
                this.hasData(Track.DataType.CAD) ||
                this.hasData(Track.DataType.GRADE) ;
    }

    /**
     * Replaces the bounds with ones covering only the cues and POIs, ignoring the track points.
     */
    public void replaceBounds(List<Cue> cues, List<POI> pois) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Cue cue : cues) {
            builder.include(cue.getLatLng());
        }

        for (POI poi : pois) {
            builder.include(poi.getPosition());
        }

        this.bounds = builder.build();
    }
}
