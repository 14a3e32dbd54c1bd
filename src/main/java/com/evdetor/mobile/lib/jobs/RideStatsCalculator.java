/*
 * Incremental ride statistics job for one recorded track. Each doWork pass reads stored track
 * points starting after the last one processed and accrues them one by one into distance,
 * elevation, grade and every registered interval calculator, while appending them to an in-memory
 * Track wrapped by troute. The newest sensor readings sit in public fields that the RideStats
 * getters read. Track data is guarded by track.pointsLock, which doWork only tries to take and
 * which reset hands over when it swaps in a fresh track. The calculators map is guarded by the
 * object's own monitor because calcCallback adds and removes entries.
 */
package com.evdetor.mobile.lib.jobs;

import android.database.Cursor;

import app.cursor.SafeCursor;
import app.database.TrackPointStore;
import app.database.TrouteDao;
import app.jobs2.IntervalCalculatorRegisterJob;
import app.lifecycle.Shutdownable;
import logging.Logger2;
import app.metrics.interval.TotalIntervalSeed;
import app.resources2.AppUtils;

import com.evdetor.mobile.core.UnitConstants;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.core.metrics.IntervalCalculator;
import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.TrackPoint;
import com.evdetor.mobile.lib.model.WheelCircumferenceCalculator;
import com.evdetor.mobile.lib.model.tracks.POI;
import com.evdetor.mobile.lib.model.tracks.Track;
import com.evdetor.mobile.lib.model.troutes.TrouteFull;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;

import kotlin.Unit;

import ride.calc.DistanceCalc;
import ride.calc.ElevationFilter;
import ride.calc.SmoothedSpeedEstimator;
import ride.calc.ElevationChangeCalc;
import ride.calc.SpeedEstimator;
import ride.stats.ActivityStats;
import ride.stats.MetricSet;
import ride.stats.RideStats;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class RideStatsCalculator extends RWAsyncJob implements RideStats, Shutdownable{
    public NavJob sensors;

    public int heartRate;
    public int cadence;
    public double speed;
    public double temperature;
    public double power;
    public double elevation;

    public double wheelCircumference;

    private Track track;
    public TrouteFull troute = null;
    private final TrouteLocalId localId;

    private WheelCircumferenceCalculator wheelCalc; // autodetecting wheel circumference
    private ElevationChangeCalc elevationChangeCalc;
    private ElevationFilter elevationFilter;
    private DistanceCalc distanceCalc;
    private SpeedEstimator speedEstimator;
    public Long lastTime;
    private Long lastRemoteId = null;
    protected Long firstStamp = null;
    /**
     * Stepped by doWork: a value of 1 becomes 2 on the next pass, and 2 becomes 0 on the pass
     * after.
     */
    public int state = 0;
    /** Cleared by the logger thread each time it sends these stats. */
    public boolean pendingRecalc;
    public double movingDistance;
    public float grade;

    /**
     * Keyed by each calculator's seed key, so registering a second calculator with the same key
     * replaces the first.
     */
    private final HashMap<String, IntervalCalculator> calculators = new HashMap<>(4);
    public IntervalCalculator intervals;
    private long lastDurationSaved = 0;

    private TrackPoint lastPoint;

    /**
     * A negative wheelCircumference turns on autodetection through wheelCalc. reset runs before
     * intervals exists, so its calculator loop finds the map empty at this point.
     */
    public RideStatsCalculator(TrouteLocalId localId, double wheelCircumference, boolean shouldRegisterCallback){
        this.localId = localId;
        this.wheelCircumference = wheelCircumference;
        if(wheelCircumference < 0.0)
            wheelCalc = new WheelCircumferenceCalculator();
        reset();

        intervals = new IntervalCalculator(new TotalIntervalSeed());
        addCalculator(intervals);

        if(shouldRegisterCallback){
            calcCallback.register("com.evdetor.mobile.lib.jobs.IC_REGISTER");
        }
    }

    private void addCalculator(IntervalCalculator calc){
        synchronized(this) {
            calculators.put(calc.getSeed().getKey(), calc);
        }
    }

    private void removeCalculator(IntervalCalculator calc){
        synchronized(this) {
            calculators.remove(calc.getSeed().getKey());
        }
    }

    /**
     * Adds a calculator announced by an IntervalCalculatorRegisterJob, or removes the one with the
     * same seed key when the calculator is flagged as an unsubscribe.
     */
    private final AsyncRequestHandler calcCallback = new AsyncRequestHandler() {
        public void onRequestOk(final IntervalCalculatorRegisterJob request) {
            final IntervalCalculator calc = request.calculator;
            if (calc.isUnsubscribe()) {
                removeCalculator(calc);
            } else {
                addCalculator(calc);
            }
        }
    };

    /**
     * Column indexes are looked up once per batch. The loop advances from before the first row
     * until the last row has been processed, so each row is accrued in order. The last row's _id
     * is then stored and becomes the start of the next query; an empty cursor leaves lastRemoteId
     * unchanged.
     */
    private Unit loadPoints(Cursor c) {
        int count = c.getCount();
        if(count > 0) {
            final int latPos = c.getColumnIndex("latitude");
            final int lngPos = c.getColumnIndex("longitude");
            final int altPos = c.getColumnIndex("altitude");
            final int idPos = c.getColumnIndex("_id");
            final int timePos = c.getColumnIndex("timestamp");
            final int bpmPos = c.getColumnIndex("heart_rate");
            final int accPos = c.getColumnIndex("accuracy");
            final int cadPos = c.getColumnIndex("cadence");
            final int speedPos = c.getColumnIndex("speed");
            final int tempPos = c.getColumnIndex("temp");
            final int wattsPos = c.getColumnIndex("power");
            final int wheelrPos = c.getColumnIndex("wheelr");
            final int flagsPos = c.getColumnIndex("flags");
            while (!c.isLast()) {
                c.moveToNext();
                TrackPoint point = new TrackPoint(c, latPos, lngPos, altPos, accPos, timePos, bpmPos, cadPos, speedPos, tempPos, wattsPos, flagsPos);
                Long wheelr = c.isNull(wheelrPos) ? null : c.getLong(wheelrPos);
                accruePoint(point, wheelr);
            }
            this.lastRemoteId = c.getLong(idPos);
        }

        return Unit.INSTANCE;
    }

    @Override
    public void doWork() {
        // error stays set unless the pass reaches its end, so a pass skipped because the lock is
        // busy, or one that throws, leaves it non-null.
        error = "RideStatsCalculator";
        // tryLock skips the whole pass rather than waiting when another thread holds the track
        // lock.
        if(track.pointsLock.tryLock()) {
            try {
            // Checking 2 before 1 keeps a state of 1 alive as 2 for one full pass. In the other
            // order it would drop from 1 to 0 in a single call.
            if(state == 2) {
                state = 0;
            }
            if(state == 1) {
                state = 2;
            }

            String firstPoint = null;
            // This is null on the first pass or after reset, so all stored points for the track
            // are read.
            if(lastRemoteId != null)
                firstPoint = String.valueOf(lastRemoteId);

            SafeCursor cursor = TrackPointStore.queryPoints(localId, true, firstPoint);
            if(cursor != null) {
                cursor.use(this::loadPoints);
            }

            track.build();

            // Detection runs only once wheel revolutions have been seen. The result is stored even
            // when it is not positive, but only a positive result is applied to distanceCalc and
            // ends detection.
            if(wheelCalc != null && wheelRevsSeen) {
                double calcCircumference = wheelCalc.attemptCalculation(track.points);
                wheelCircumference = calcCircumference;
                if (calcCircumference > 0) {
                    distanceCalc.setWheelCircumference(wheelCircumference);
                    wheelCalc = null;
                }
            }

            // When the last accrued point carried no valid speed, speed is estimated from that
            // point's time and speed, or set to 0 for an empty track.
            if(speed == TrackPoint.INVALID_METRIC){
                if(track.hasPoints()) {
                    TrackPoint lastPoint = track.getLastPoint();
                    speed = speedEstimator.estimate(lastPoint.time, lastPoint.speed);
                } else {
                    speed = 0;
                }
            }

            error = null;
            } finally {
                track.pointsLock.unlock();
            }
        }
    }

    private boolean wheelRevsSeen = false;
    protected void accruePoint(TrackPoint point, Long wheelRevs){
        LatLng latLng = point.latLng;

        elevation = point.elevation;
        heartRate = (int)point.hr;
        cadence = (int)point.cad;
        speed = point.speed;
        temperature = point.temp;
        power = point.watts;

        long time = point.time;

        // firstStamp keeps the earliest positive timestamp seen: points at 5000 then 4000 move it
        // to 4000 and log the 1000 ms jump back. Zero or negative times are ignored here and for
        // lastTime.
        if(time > 0 && (firstStamp == null || firstStamp > time)) {
            if(firstStamp != null)
                Logger2.d("accruePoint: Going back in time! Old first: %d, new first: %d (diff: %d)", firstStamp, time, time-firstStamp);
            firstStamp = time;
            Logger2.d("accruePoint: Setting firstStamp: %d", firstStamp);
        }

        // These locals shadow the fields. The local speed holds the elevation filter's output and,
        // like grade and dt, is passed to the calculators.
        double grade = 0;
        double speed = 0;
        long dt = 0;
        if (lastPoint != null) {
            // Distance comes from wheel revolutions when the point carries them, otherwise from
            // position. Seeing any revolutions enables wheel size detection in doWork.
            if(wheelRevs == null) {
                distanceCalc.addPoint(null, latLng);
            }
            else {
                distanceCalc.addPoint(wheelRevs, latLng);
                point.wheelRevs = wheelRevs;
                wheelRevsSeen = true;
            }
            point.distance = distanceCalc.getDistance();
            // When the sensor gave no speed, the point's speed is derived from the distance
            // covered since the previous point.
            if(this.speed == TrackPoint.INVALID_METRIC){
                point.calcSpeedWithDistance(lastPoint, true);
            }
            if(lastTime != null) {
                dt = time - lastTime;
            }
            // -6000 is the no-elevation value set by reset. dt is rounded to whole seconds with a
            // floor of 1: 1400 ms gives 1, 1600 ms gives 2, and 0 ms gives 1.
            if(elevation != -6000) {
                int secs = (int)Math.round(dt/1000.0);
                if(secs == 0)
                    secs = 1;
                grade = elevationChangeCalc.calculate(elevation, distanceCalc.getDelta(), secs);
                speed = elevationFilter.filter(elevation, dt);
            }
        }
        else {
            // The first point only seeds the elevation calculators, with zero distance and time
            // and a 1000 ms step, and starts distance at 0.
            if(elevation != -6000) {
                elevationChangeCalc.calculate(elevation, 0, 0);
                elevationFilter.filter(elevation, 1000);
            }
            point.distance = 0;
        }

        synchronized(this) {
            for (final IntervalCalculator calc : calculators.values()) {
                // The flag passed is true until the first batch has been read, since lastRemoteId
                // is set only after loadPoints reaches its last row.
                calc.accruePoint(point, dt, grade, speed, lastRemoteId == null, intervals);
            }
        }

        // Moving distance is refreshed only for points at or above the moving speed threshold.
        if(point.speed >= UnitConstants.MOVING_SPEED_THRESHOLD){
            movingDistance = distanceCalc.getMovingDistance();
        }
        lastPoint = point;
        if(time > 0)
            lastTime = time;
        track.addPointStub(point);

        // Writes distance and gain to the route record once the total duration has grown by more
        // than 60000 ms since the last write. Starting from 0, a duration of 60001 triggers a
        // write, and the next write needs more than 120001.
        if(intervals.getDuration() - lastDurationSaved > 60000) {
            lastDurationSaved = intervals.getDuration();

            TrouteDao.updateDistanceAndGain(localId, intervals.getDistance(), intervals.getElevationGain());
        }
    }

    /**
     * Resets sensor values to their invalid markers and clears all progress, so the next doWork
     * rereads every stored point into a new Track.
     */
    public void reset(){
        heartRate = -1;
        cadence = -1;
        speed = TrackPoint.INVALID_METRIC;
        temperature = TrackPoint.INVALID_TEMP;
        power = TrackPoint.INVALID_METRIC;
        elevation = -6000;
        firstStamp = null;
        lastTime = null;
        lastRemoteId = null;
        lastPoint = null;
        lastDurationSaved = 0;

        // Save old lock
        Lock oldLock = null;
        // The old track is marked invalid and its lock is held until the new track's lock is
        // taken. The new lock then stays held until the end of reset, while the helpers and
        // calculators are rebuilt.
        if(track != null){
            track.invalid = true;
            oldLock = track.pointsLock;
            oldLock.lock();
        }

        List<POI> pois = TrouteFull.Companion.loadPOICache(localId);

        track = new Track();
        // Grab new lock
        track.pointsLock.lock();

        if(oldLock != null){
            oldLock.unlock();
        }

        troute = new TrouteFull(track, pois);

        elevationChangeCalc = new ElevationChangeCalc(AppUtils.hasPressureSensor());
        elevationFilter = new ElevationFilter();
        distanceCalc = new DistanceCalc(wheelCircumference);
        speedEstimator = new SmoothedSpeedEstimator(0.7, 3000L);

        synchronized(this) {
            for (final IntervalCalculator calc : calculators.values()) {
                calc.reset();
            }
        }

        // Release lock
        track.pointsLock.unlock();
    }

    /**
     * A positive circumference ends autodetection; zero or negative leaves detection as it was.
     */
    public void setWheelCircumference(double wheelCircumference){
        this.wheelCircumference = wheelCircumference;
        distanceCalc.setWheelCircumference(wheelCircumference);
        if(this.wheelCircumference > 0){
            wheelCalc = null;
        }
    }

    /**
     * Returns milliseconds from the earliest point timestamp to now, or 0 before any stamped
     * point. A negative result is logged and still returned.
     */
    @Override
    public long getElapsedTime() {
        long now = System.currentTimeMillis();
        long duration = 0;
        if(firstStamp != null)
            duration = now-firstStamp;
        if(duration < 0)
            Logger2.d("getCurrentDuration: time travel! first: %d, sys: %d, dur: %d", firstStamp, now, duration);
        return duration;
    }

    public TrouteLocalId getLocalId() {
        return localId;
    }

    @Override public double getMaxSpeed() {
        return cadence;
    }

    @Override public double getMinSpeed() {
        return movingDistance;
    }

    @Override public double getAverageSpeed() {
        return speed;
    }

    @Override public ActivityStats getSummary() {
        return intervals;
    }

    @Override public double getMaxHR() {
        return power;
    }

    @Override public double getEle() {
        return elevation;
    }

    @Override public double getMinHR() {
        return grade;
    }

    @Override public double getCalories() {
        return heartRate;
    }

    @Override public double getAscentRate() {
        return temperature;
    }

    @Override public MetricSet getMetrics() {
        return sensors;
    }

    /**
     * Unregisters the calculator callback registered in the constructor.
     */
    @Override
    public void shutdown() {
        calcCallback.unRegister();
    }
}
