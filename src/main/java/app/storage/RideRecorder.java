/*
 * Recorder operations the state machine drives: reset, timers, GPS and motion checks, and saving.
 */
package app.storage;

public interface RideRecorder {
   public void reset();

   public void startTimer(long delay);

   public boolean isStationary();

   public boolean hasGpsFix();

   public void startPauseTimer(int delay);

   public void stopTimer();

   public void saveRide();
}
