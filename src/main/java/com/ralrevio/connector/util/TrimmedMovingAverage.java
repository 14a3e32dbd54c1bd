/*
 * Keeps the most recent values up to a fixed capacity and averages them after dropping a chosen
 * number of the smallest and largest.
 */
package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Moving average that supports removing outliers
 */
public class TrimmedMovingAverage {

    private final int capacity;
    private final List<Double> values = new ArrayList<>();

    public TrimmedMovingAverage(int capacity) {
        this.capacity = capacity;
    }

    public void add(double value) {
        // Removes the oldest values from the front until one more fits, so the list holds at most
        // capacity entries, with the newest last.
        while (values.size() + 1 > capacity)
            values.remove(0);

        values.add(value);
    }

    /**
     * Returns null when fewer than minSize values are held. With values 5, 1, 9, 3, 7, minSize 5
     * and one value trimmed at each end, 3, 5 and 7 remain and the average is 5.
     */
    public Double trimmedAverage(int minSize, int trimLowest, int trimLargest) {
        List<Double> sorted;

        sorted = trimmedSortedValues(minSize, trimLowest, trimLargest);

        if (sorted != null) {
            double total = 0;

            for (double value : sorted) {
                total += value;
            }

            return total / sorted.size();

        } else {
            return null;
        }
    }

    // Sorted values smallest to largest
    public List<Double> getSortedValues() {
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted;
    }

    public List<Double> trimmedSortedValues(int minSize, int trimLowest, int trimLargest) {
        // Requiring the trims to stay below minSize guarantees at least one value survives, so the
        // average never divides by zero.
        if (trimLowest + trimLargest >= minSize) {
            throw new IllegalArgumentException("sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize");
        }

        if (values.size() >= minSize) {
            List<Double> sorted = getSortedValues();

            for (int i = 0; i < trimLowest; ++i) {
                sorted.remove(0);
            }

            for (int i = 0; i < trimLargest; ++i) {
                sorted.remove(sorted.size() - 1);
            }

            return sorted;

        } else {
            return null;
        }
    }
}
