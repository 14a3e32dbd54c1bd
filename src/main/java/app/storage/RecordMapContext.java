/*
 * Drives a ride-recording state machine. Each public event method on the context records the event
 * name, then hands the call to the current state object. That state either logs and stays,
 * switches to another shared state, or throws. A switch runs the old state's onExit, sets the new
 * state, then runs the new state's onEnter. Those hooks are where the RideRecorder is reset, its
 * timers are started or stopped, and the ride is saved. DefaultState supplies fallbacks that every
 * concrete state inherits, and the States holder keeps one instance per state that all contexts
 * share.
 */
package app.storage;

import fsm.State;
import fsm.StateContext;
import logging.Logger2;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

public class RecordMapContext extends StateContext {
   /**
    * The recorder that every state hook acts on; states keep no data of their own and reach it
    * through getRecorder. Being transient, it is left out of Java serialization of the context.
    */
   private transient RideRecorder recorder;

   /**
    * A new context starts in COLD; use the two-argument constructor to start in another state.
    */
   public RecordMapContext(RideRecorder recorder) {
      this(recorder, States.COLD);
   }

   /**
    * Only RECORDING acts on this event, moving to AUTO_PAUSED; every other state logs and stays.
    */
   public void autoPausePause() {
      // unhandledTransition puts the name set here into its exception message. It is reset to an
      // empty string only after the handler returns normally, and every event method below follows
      // the same pattern.
      event = "AutoPausePause";
      getCurrentState().autoPausePause(this);
      event = "";
   }

   /**
    * Only AUTO_PAUSED acts on this event, moving to RECORDING; every other state logs and stays.
    */
   public void autoPauseResume() {
      event = "AutoPauseResume";
      getCurrentState().autoPauseResume(this);
      event = "";
   }

   /**
    * Every state except SHUTTING_DOWN moves to COLD, even COLD itself, so the recorder is reset
    * each time.
    */
   public void cancel() {
      event = "Cancel";
      getCurrentState().cancel(this);
      event = "";
   }

   /**
    * Only COLD handles this, moving to FAR_LONG_PAUSE. In other states it falls to
    * unhandledTransition, which throws everywhere except SHUTTING_DOWN.
    */
   public void farLongPauseResume() {
      event = "FarLongPauseResume";
      getCurrentState().farLongPauseResume(this);
      event = "";
   }

   /**
    * Leads to PAUSED from every state except SHUTTING_DOWN, where it is only logged; PAUSED's
    * onEnter then resets the recorder.
    */
   public void finishRecording() {
      event = "FinishRecording";
      getCurrentState().finishRecording(this);
      event = "";
   }

   /**
    * The outcome depends on the state. AWAITING_GPS moves to WARMUP, WARMUP picks its next state
    * from the recorder's checks, and SHUTTING_DOWN only logs. Other states restart the recorder's
    * timer without leaving their state.
    */
   public void gotGps() {
      event = "GotGPS";
      getCurrentState().gotGps(this);
      event = "";
   }

   /**
    * WARMUP, AUTO_PAUSED and RECORDING move to AWAITING_GPS; all other states only log.
    */
   public void noGps() {
      event = "NoGPS";
      getCurrentState().noGps(this);
      event = "";
   }

   /**
    * Handled only by COLD, which moves to PAUSED; in any other state it reaches
    * unhandledTransition.
    */
   public void openRide() {
      event = "OpenRide";
      getCurrentState().openRide(this);
      event = "";
   }

   /**
    * AWAITING_GPS, AUTO_PAUSED and RECORDING go to PAUSED, WARMUP goes back to COLD, and the rest
    * only log.
    */
   public void pause() {
      event = "Pause";
      getCurrentState().pause(this);
      event = "";
   }

   /**
    * PAUSED and FAR_LONG_PAUSE both go to WARMUP, whose onEnter starts the recorder's timer; other
    * states only log.
    */
   public void resume() {
      event = "Resume";
      getCurrentState().resume(this);
      event = "";
   }

   /**
    * Every state, SHUTTING_DOWN included, goes through DefaultState.shutdown into SHUTTING_DOWN.
    */
   public void shutdown() {
      event = "Shutdown";
      getCurrentState().shutdown(this);
      event = "";
   }

   /**
    * Throws StateUndefinedException rather than returning null when no state is set. The cast
    * relies on only RecordMapState objects ever being installed.
    */
   public RecordMapState getCurrentState() {
      if (currentState == null)
         throw new StateUndefinedException();

      return (RecordMapState) currentState;
   }

   /**
    * Stores the recorder that all state hooks later reach through getRecorder.
    */
   public RecordMapContext(RideRecorder recorder, RecordMapState state) {
      super(state);

      this.recorder = recorder;
   }

   protected RideRecorder getRecorder() {
      return recorder;
   }

   /**
    * Base state whose event handlers all default to unhandledTransition and whose onEnter and
    * onExit do nothing; subclasses override only the events they handle.
    */
   public abstract static class RecordMapState extends State {
      /**
       * Logs when debugging, then throws TransitionUndefinedException naming the current state
       * (via getName) and the pending event. For example, openRide while PAUSED reaches this
       * point, because neither PausedState nor DefaultState handles it, and the message carries
       * OpenRide. SHUTTING_DOWN overrides this method to only log.
       */
      protected void unhandledTransition(RecordMapContext c) {
         if (c.isDebug()) {
            c.getLogStream();

            Logger2.d("TRANSITION   : Default");
         }

         throw new TransitionUndefinedException("State: "
                  + c.getCurrentState().getName() + ", Transition: "
                  + c.getEvent());
      }

      protected RecordMapState(String name, int id) {
         super(name, id);
      }

      protected void autoPausePause(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void autoPauseResume(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void cancel(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void farLongPauseResume(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void finishRecording(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void gotGps(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void noGps(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void openRide(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void pause(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void resume(RecordMapContext c) {
         unhandledTransition(c);
      }

      protected void shutdown(RecordMapContext c) {
         unhandledTransition(c);
      }

      /**
       * Entry and exit hooks are empty by default; only states that reset, time or save the
       * recorder override them.
       */
      protected void onEnter(RecordMapContext c) {
      }

      protected void onExit(RecordMapContext c) {
      }
   }

   /**
    * Entering this state resets the recorder. From here a ride is opened, going to PAUSED, or a
    * far long pause is resumed, going to FAR_LONG_PAUSE.
    */
   static final class ColdState extends DefaultState {
      @Override
      protected void farLongPauseResume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Cold");

         // onExit is called on the state still current, before the switch, and onEnter on the new
         // one after it, so exit clean-up finishes before entry set-up; every switch in this class
         // keeps that order.
         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Cold.FarLongPauseResume()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Cold.FarLongPauseResume()");

         // COLD's exit hook is the empty default, so the real work is FAR_LONG_PAUSE's entry:
         // reset, then start the pause timer.
         c.setCurrentState(States.FAR_LONG_PAUSE);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void openRide(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Cold");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Cold.OpenRide()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Cold.OpenRide()");

         c.setCurrentState(States.PAUSED);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void onEnter(RecordMapContext c) {
         // Resets on every entry, including a cancel that leads from COLD back to COLD.
         c.getRecorder().reset();
      }

      private ColdState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Fallbacks for all concrete states. Five events are only logged and leave the state unchanged.
    * cancel, finishRecording and shutdown switch state, and gotGps restarts the timer in place.
    * openRide and farLongPauseResume are left to unhandledTransition.
    */
   protected static class DefaultState extends RecordMapState {
      @Override
      protected void autoPausePause(RecordMapContext c) {
         // There is no onExit or state change here, so the current state and its hooks are
         // untouched.
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.AutoPausePause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.AutoPausePause()");
      }

      @Override
      protected void autoPauseResume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.AutoPauseResume()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.AutoPauseResume()");
      }

      @Override
      protected void cancel(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.Cancel()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.Cancel()");

         // Reached from any subclass that does not override cancel; COLD's onEnter resets the
         // recorder.
         c.setCurrentState(States.COLD);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void finishRecording(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.FinishRecording()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.FinishRecording()");

         c.setCurrentState(States.PAUSED);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void gotGps(RecordMapContext c) {
         RideRecorder recorder = c.getRecorder();

         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         // The current state is remembered and restored in the finally block, so even when
         // startTimer throws, the context ends in the state it started in. onExit and onEnter are
         // not called, so the state's hooks stay out of this.
         RecordMapState previous = c.getCurrentState();

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.GotGPS()");

         // The state stays cleared only for the duration of startTimer.
         c.clearCurrentState();

         try {
            // Restarts the recorder timer with the same delay of 30 that WarmupState.onEnter uses.
            recorder.startTimer(30L);
         } finally {
            if (c.isDebug())
               Logger2.d("EXIT TRANSITION : RecordMap.Default.GotGPS()");

            c.setCurrentState(previous);
         }
      }

      @Override
      protected void noGps(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.NoGPS()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.NoGPS()");
      }

      @Override
      protected void pause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.Pause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.Pause()");
      }

      @Override
      protected void resume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.Resume()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.Resume()");
      }

      @Override
      protected void shutdown(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Default");

         // The exit hook differs by state: from WARMUP it stops the timer, from AWAITING_GPS it
         // resets the recorder, and elsewhere it does nothing.
         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Default.Shutdown()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Default.Shutdown()");

         c.setCurrentState(States.SHUTTING_DOWN);
         c.getCurrentState().onEnter(c);
      }

      protected DefaultState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Entered from COLD, or from WARMUP when the recorder reports a GPS fix. It leaves for PAUSED
    * on finishRecording or for WARMUP on resume.
    */
   static final class FarLongPauseState extends DefaultState {
      @Override
      protected void finishRecording(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.FarLongPause");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.FarLongPause.FinishRecording()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.FarLongPause.FinishRecording()");

         c.setCurrentState(States.PAUSED);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void resume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.FarLongPause");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.FarLongPause.Resume()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.FarLongPause.Resume()");

         c.setCurrentState(States.WARMUP);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void onEnter(RecordMapContext c) {
         RideRecorder recorder = c.getRecorder();
         // Reset, then start the pause timer with 30. When entered from WARMUP, this follows
         // WARMUP's onExit, which has already stopped the regular timer.
         recorder.reset();

         recorder.startPauseTimer(30);
      }

      private FarLongPauseState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * No event leads out of this state. Every event except shutdown is only logged, and shutdown
    * re-enters this same state.
    */
   final static class ShuttingDownState extends DefaultState {
      @Override
      protected void autoPausePause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2
                     .d("ENTER TRANSITION: RecordMap.ShuttingDown.AutoPausePause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.ShuttingDown.AutoPausePause()");
      }

      @Override
      protected void autoPauseResume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2
                     .d("ENTER TRANSITION: RecordMap.ShuttingDown.AutoPauseResume()");

         if (c.isDebug())
            Logger2
                     .d("EXIT TRANSITION : RecordMap.ShuttingDown.AutoPauseResume()");
      }

      @Override
      protected void cancel(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.ShuttingDown.Cancel()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.ShuttingDown.Cancel()");
      }

      /**
       * Overridden so that farLongPauseResume and openRide, which no class above handles, are
       * logged instead of throwing.
       */
      @Override
      protected void unhandledTransition(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.ShuttingDown.Default()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.ShuttingDown.Default()");
      }

      @Override
      protected void finishRecording(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2
                     .d("ENTER TRANSITION: RecordMap.ShuttingDown.FinishRecording()");

         if (c.isDebug())
            Logger2
                     .d("EXIT TRANSITION : RecordMap.ShuttingDown.FinishRecording()");
      }

      @Override
      protected void gotGps(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.ShuttingDown.GotGPS()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.ShuttingDown.GotGPS()");
      }

      @Override
      protected void noGps(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.ShuttingDown.NoGPS()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.ShuttingDown.NoGPS()");
      }

      @Override
      protected void pause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.ShuttingDown.Pause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.ShuttingDown.Pause()");
      }

      @Override
      protected void resume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.ShuttingDown");

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.ShuttingDown.Resume()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.ShuttingDown.Resume()");
      }

      /**
       * Recorder data is saved before it is reset. This runs on each entry, including a
       * repeated shutdown.
       */
      @Override
      protected void onEnter(RecordMapContext c) {
         RideRecorder recorder = c.getRecorder();
         recorder.saveRide();
         recorder.reset();
      }

      private ShuttingDownState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Waiting for GPS after it was lost in WARMUP, AUTO_PAUSED or RECORDING. A fix returns to
    * WARMUP and pause goes to PAUSED, and every way out runs onExit, which resets the recorder.
    */
   static final class AwaitingGpsState extends DefaultState {
      @Override
      protected void gotGps(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.AwaitingGPS");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.AwaitingGPS.GotGPS()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.AwaitingGPS.GotGPS()");

         c.setCurrentState(States.WARMUP);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void pause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.AwaitingGPS");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.AwaitingGPS.Pause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.AwaitingGPS.Pause()");

         c.setCurrentState(States.PAUSED);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void onExit(RecordMapContext c) {
         // Runs on every exit, so a pause resets the recorder twice: once here and again in
         // PAUSED's onEnter.
         c.getRecorder().reset();
      }

      private AwaitingGpsState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Entered from PAUSED or FAR_LONG_PAUSE on resume, or from AWAITING_GPS on a fix. Its timer
    * runs for the whole stay, started by onEnter and stopped by onExit on every way out.
    */
   static final class WarmupState extends DefaultState {
      @Override
      protected void cancel(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Warmup");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Warmup.Cancel()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Warmup.Cancel()");

         c.setCurrentState(States.COLD);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void gotGps(RecordMapContext c) {
         RideRecorder recorder = c.getRecorder();

         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Warmup");

         // Two recorder checks decide the next state, in fixed order. A fix wins and leads to
         // FAR_LONG_PAUSE; otherwise a stationary result gives AUTO_PAUSED, and anything else
         // gives RECORDING. For example, hasGpsFix false with isStationary true yields
         // AUTO_PAUSED. Both checks run before onExit, so the timer is still running while they
         // are evaluated.
         if (recorder.hasGpsFix()) {
            c.getCurrentState().onExit(c);

            if (c.isDebug())
               Logger2.d("ENTER TRANSITION: RecordMap.Warmup.GotGPS()");

            if (c.isDebug())
               Logger2.d("EXIT TRANSITION : RecordMap.Warmup.GotGPS()");

            c.setCurrentState(States.FAR_LONG_PAUSE);
            c.getCurrentState().onEnter(c);
         } else {
            if (recorder.isStationary()) {
               c.getCurrentState().onExit(c);

               if (c.isDebug())
                  Logger2.d("ENTER TRANSITION: RecordMap.Warmup.GotGPS()");

               if (c.isDebug())
                  Logger2.d("EXIT TRANSITION : RecordMap.Warmup.GotGPS()");

               c.setCurrentState(States.AUTO_PAUSED);
               c.getCurrentState().onEnter(c);
            } else {
               c.getCurrentState().onExit(c);

               if (c.isDebug())
                  Logger2.d("ENTER TRANSITION: RecordMap.Warmup.GotGPS()");

               if (c.isDebug())
                  Logger2.d("EXIT TRANSITION : RecordMap.Warmup.GotGPS()");

               c.setCurrentState(States.RECORDING);
               c.getCurrentState().onEnter(c);
            }
         }
      }

      @Override
      protected void noGps(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Warmup");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Warmup.NoGPS()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Warmup.NoGPS()");

         // AWAITING_GPS has no entry hook, so this switch only stops the timer.
         c.setCurrentState(States.AWAITING_GPS);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void pause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Warmup");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Warmup.Pause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Warmup.Pause()");

         // Unlike the states that pause into PAUSED, WARMUP returns to COLD on pause, whose entry
         // resets the recorder.
         c.setCurrentState(States.COLD);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void onEnter(RecordMapContext c) {
         RideRecorder recorder = c.getRecorder();

         // Started on every entry; because onExit always stops it, re-entering WARMUP starts a
         // fresh timer.
         recorder.startTimer(30L);
      }

      @Override
      protected void onExit(RecordMapContext c) {
         RideRecorder recorder = c.getRecorder();

         recorder.stopTimer();
      }

      private WarmupState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Entered from RECORDING on autoPausePause, or from WARMUP when the recorder is stationary
    * without a fix. Neither this state nor RECORDING has entry or exit hooks, so moving between
    * them leaves the recorder untouched.
    */
   static final class AutoPausedState extends DefaultState {
      @Override
      protected void autoPauseResume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.AutoPaused");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.AutoPaused.AutoPauseResume()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.AutoPaused.AutoPauseResume()");

         c.setCurrentState(States.RECORDING);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void noGps(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.AutoPaused");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.AutoPaused.NoGPS()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.AutoPaused.NoGPS()");

         c.setCurrentState(States.AWAITING_GPS);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void pause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.AutoPaused");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.AutoPaused.Pause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.AutoPaused.Pause()");

         c.setCurrentState(States.PAUSED);
         c.getCurrentState().onEnter(c);
      }

      private AutoPausedState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Entered from AUTO_PAUSED or from WARMUP. Losing GPS goes to AWAITING_GPS, pause goes to
    * PAUSED, and autoPausePause goes to AUTO_PAUSED.
    */
   static final class RecordingState extends DefaultState {
      @Override
      protected void autoPausePause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Recording");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Recording.AutoPausePause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Recording.AutoPausePause()");

         c.setCurrentState(States.AUTO_PAUSED);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void noGps(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Recording");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Recording.NoGPS()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Recording.NoGPS()");

         c.setCurrentState(States.AWAITING_GPS);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void pause(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Recording");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Recording.Pause()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Recording.Pause()");

         c.setCurrentState(States.PAUSED);
         c.getCurrentState().onEnter(c);
      }

      private RecordingState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Reached from COLD on openRide, by finishRecording, or by pause from AWAITING_GPS, AUTO_PAUSED
    * or RECORDING. Only resume, cancel and shutdown lead to another state; openRide and
    * farLongPauseResume throw.
    */
   static final class PausedState extends DefaultState {
      @Override
      protected void resume(RecordMapContext c) {
         if (c.isDebug())
            Logger2.d("LEAVING STATE   : RecordMap.Paused");

         c.getCurrentState().onExit(c);

         if (c.isDebug())
            Logger2.d("ENTER TRANSITION: RecordMap.Paused.Resume()");

         if (c.isDebug())
            Logger2.d("EXIT TRANSITION : RecordMap.Paused.Resume()");

         c.setCurrentState(States.WARMUP);
         c.getCurrentState().onEnter(c);
      }

      @Override
      protected void onEnter(RecordMapContext c) {
         // Also runs when finishRecording leads from PAUSED back into PAUSED.
         c.getRecorder().reset();
      }

      private PausedState(String name, int id) {
         super(name, id);
      }
   }

   /**
    * Holds one shared instance of each state, with ids 0 to 7. The state classes keep no fields,
    * so one instance serves every context, and all per-ride data lives in the recorder.
    */
   static abstract class States {
      public static final ColdState COLD = new ColdState("RecordMap.Cold", 0);
      public static final FarLongPauseState FAR_LONG_PAUSE = new FarLongPauseState(
               "RecordMap.FarLongPause", 1);
      public static final WarmupState WARMUP = new WarmupState(
               "RecordMap.Warmup", 2);
      public static final AutoPausedState AUTO_PAUSED = new AutoPausedState(
               "RecordMap.AutoPaused", 3);
      public static final RecordingState RECORDING = new RecordingState(
               "RecordMap.Recording", 4);
      public static final AwaitingGpsState AWAITING_GPS = new AwaitingGpsState(
               "RecordMap.AwaitingGPS", 5);
      public static final PausedState PAUSED = new PausedState(
               "RecordMap.Paused", 6);
      public static final ShuttingDownState SHUTTING_DOWN = new ShuttingDownState(
               "RecordMap.ShuttingDown", 7);
   }
}
