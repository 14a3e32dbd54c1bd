package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The recording state machine through a ride (J35, J36): start, auto-pause, pause, resume, finish. */
public class RecordMapContextTest {
   /** Records what the state machine asks of the recorder. */
   static class FakeRecorder implements RideRecorder {
      final List<String> calls = new ArrayList<>();
      boolean stationary;

      public void reset() { calls.add("reset"); }
      public void startTimer(long delay) { calls.add("startTimer"); }
      public boolean isStationary() { return stationary; }
      public boolean hasGpsFix() { return false; }
      public void startPauseTimer(int delay) { calls.add("startPauseTimer"); }
      public void stopTimer() { calls.add("stopTimer"); }
      public void saveRide() { calls.add("saveRide"); }
   }

   @Test
   public void rideGoesThroughWarmupAutoPauseAndPauseToSaving() {
      FakeRecorder recorder = new FakeRecorder();
      RecordMapContext fsm = new RecordMapContext(recorder);
      List<Object> seen = new ArrayList<>();
      fsm.addStateListener(e -> seen.add(e.getNewValue()));
      assertSame(RecordingStateChecks.IDLE, fsm.getCurrentState());

      fsm.openRide();
      assertSame(RecordingStateChecks.PAUSED, fsm.getCurrentState());
      fsm.resume();
      assertSame(RecordingStateChecks.WARMUP, fsm.getCurrentState());
      assertTrue(recorder.calls.contains("startTimer"));

      fsm.gotGps();
      assertSame(RecordingStateChecks.RECORDING, fsm.getCurrentState());
      assertTrue(RecordingStateChecks.isRecording(fsm.getCurrentState()));

      fsm.autoPausePause();
      assertSame(RecordingStateChecks.AUTO_PAUSED, fsm.getCurrentState());
      assertTrue(RecordingStateChecks.isPaused(fsm.getCurrentState()));
      fsm.autoPauseResume();
      assertSame(RecordingStateChecks.RECORDING, fsm.getCurrentState());

      fsm.pause();
      assertSame(RecordingStateChecks.PAUSED, fsm.getCurrentState());
      assertFalse(RecordingStateChecks.isRecording(fsm.getCurrentState()));

      fsm.shutdown();
      assertSame(RecordingStateChecks.STOPPED, fsm.getCurrentState());
      assertEquals("saveRide", recorder.calls.get(recorder.calls.size() - 1));
      assertEquals(7, seen.size());
   }

   @Test
   public void standingStillAfterWarmupStartsAutoPausedAndStatesComeBackByCode() {
      FakeRecorder recorder = new FakeRecorder();
      recorder.stationary = true;
      RecordMapContext fsm = new RecordMapContext(recorder, RecordingStateChecks.WARMUP);
      fsm.gotGps();
      assertSame(RecordingStateChecks.AUTO_PAUSED, fsm.getCurrentState());
      for (RecordMapContext.RecordMapState s : RecordingStateChecks.STATES)
         assertSame(s, RecordingStateChecks.STATES[s.getCode()]);
   }
}
