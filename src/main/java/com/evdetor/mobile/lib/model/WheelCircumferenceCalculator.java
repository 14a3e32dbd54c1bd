/*
 * Estimates wheel circumference from GPS track points that carry wheel revolution counts. Points
 * are split into segments of good readings, segments that are too short are dropped, and the
 * summed distance of the rest is divided by their summed revolutions. The result is kept in a
 * field, so a failed attempt returns the last successful value, or -1 if there was none.
 */
package com.evdetor.mobile.lib.model;

import com.evdetor.mobile.core.model.TrackPoint;

import logging.Logger2;

import java.util.LinkedList;
import java.util.List;

public class WheelCircumferenceCalculator {

    private static final int MIN_TOTAL_REVS = 150;
    private static final int MIN_SEGMENT_REVS = 10;
    private static final int MIN_SEGMENT_POINTS = 5;
    private static final int CONTIGUOUS_GAP_ALLOWANCE = 1;
    private static final float MIN_ACCURACY = 8.0f;

    private float[] intermediary;
    private double calculatedCircumference;

    public WheelCircumferenceCalculator()
    {
        calculatedCircumference = -1;
    }

    public double attemptCalculation(List<TrackPoint> points) {
        Logger2.d("Attempting circumference calculation");
        LinkedList<SignalSegment> segments = new LinkedList<SignalSegment>();
        SignalSegment currentSegment = null;
        int contiguousNulls = 0;
        for(TrackPoint p : points){
            // A point is usable only with accuracy under 8, more than one wheel revolution
            // recorded, and a position.
            if(p.accuracy < MIN_ACCURACY &&  p.wheelRevs > 1 && p.latLng != null) {
                if (currentSegment == null){
                    currentSegment = new SignalSegment();
                    segments.add(currentSegment);
                }
                currentSegment.addPoint(p);
                contiguousNulls = 0;
            }else{
                // One bad point is tolerated inside a segment, and a second bad point in a row
                // closes it, so the next good point starts a new segment; across a tolerated gap
                // the distance is measured straight between the good points on either side.
                contiguousNulls++;
                if(contiguousNulls > CONTIGUOUS_GAP_ALLOWANCE){
                    currentSegment = null;
                }
            }
        }
        int totalRevs = 0;
        double totalDist = 0;
        for(SignalSegment s: segments){
            // A segment counts only with more than 5 points and more than 10 revolutions.
            if (s.points > MIN_SEGMENT_POINTS && s.revs > MIN_SEGMENT_REVS){
                totalRevs += s.revs;
                totalDist += s.distance;
            }
        }

        if(totalRevs > MIN_TOTAL_REVS){
            // For example, a distance of 0.42 over 200 revolutions gives 0.42*1000/200 = 2.1; with
            // no more than 150 revolutions the previous value is kept.
            calculatedCircumference = totalDist*1000/totalRevs;
        }

        return calculatedCircumference;
    }

    public double getCalculatedCircumference() {
        return calculatedCircumference;
    }

    private static class SignalSegment{
        double distance;
        double revs;
        int points;
        /**
         * Set only once, to the segment's first point, so revs is measured from there; circ_prev
         * tracks the latest point.
         */
        TrackPoint circ_last;
        TrackPoint circ_prev;

        public SignalSegment(){
            distance = 0;
            revs = 0;
            points = 0;
            circ_last = null;
            circ_prev = null;
        }

        public void addPoint(TrackPoint p){
            points++;
            if (circ_last == null){
                circ_last = p;
            }
            if(circ_prev != null){
                // Distance accumulates step by step, while revs is replaced each time by the
                // difference from the first point, treating wheelRevs as a running total.
                distance += circ_prev.latLng.distanceTo(p.latLng);
                revs = p.wheelRevs - circ_last.wheelRevs;
            }
            circ_prev = p;
        }
    }
}
