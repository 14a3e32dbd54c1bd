/*
 * Extends the unit constants with the set of commands exchanged with a wearable and two ordered
 * lists of data formatters.
 */
package com.evdetor.mobile.core;

import com.evdetor.mobile.core.metrics.formatter.DataFormatter;

public class Constants extends UnitConstants {
  public static enum WearControlCommands {
    START,
    STARTED,
    PAUSE,
    PAUSED,
    COMPLETE,
    COMPLETED,
    HIGH_LATENCY,
    LOW_LATENCY,
    HEART_RATE,
    POOR_SIGNAL,
    GOOD_SIGNAL
  }

  public static DataFormatter[] dataFormatters = {
      DataFormatter.Speed, DataFormatter.Distance, DataFormatter.Duration, DataFormatter.EleGain,
      DataFormatter.AverageSpeed, DataFormatter.HR, DataFormatter.TotalAverageSpeed,
      DataFormatter.Time24, DataFormatter.Elevation, DataFormatter.MovingTime
  };

  /**
   * This list matches dataFormatters position for position, except that its fourth and fifth
   * entries, EleGain and AverageSpeed, become DistanceRemaining and ETE.
   */
  public static DataFormatter[] tripFormatters = {
    DataFormatter.Speed, DataFormatter.Distance, DataFormatter.Duration, DataFormatter.DistanceRemaining,
    DataFormatter.ETE, DataFormatter.HR,
    DataFormatter.TotalAverageSpeed, DataFormatter.Time24, DataFormatter.Elevation,
    DataFormatter.MovingTime

  };
}
