package cycling;

/**
 * A packet that may carry cumulative crank revolutions and the time of the last crank event, in
 * ticks of 1/getTicksPerSecond() s that roll over after getMaxGapMs() ms.
 */
public interface CrankWheelRevolutions {

    boolean hasCrankData();

    int getCrankRevolutions();

    int getCrankEventTime();

    int getTicksPerSecond();

    int getMaxGapMs();
}
