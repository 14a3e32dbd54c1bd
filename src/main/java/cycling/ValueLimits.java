package cycling;

/**
 * A packet that may carry cumulative wheel revolutions and the time of the last wheel event, in
 * ticks of 1/getTicksPerSecond() s that roll over after getMaxGapMs() ms.
 */
public interface ValueLimits {

    boolean hasWheelData();

    long getWheelRevolutions();

    int getWheelEventTime();

    int getTicksPerSecond();

    int getMaxGapMs();
}
