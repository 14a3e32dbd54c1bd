package app.storage;

/**
 * Public names for the recording states of {@link RecordMapContext} (whose States holder is
 * package-private), under the names the logger, service and screens use, and the checks they make
 * on a state. Codes are the states' ids, so STATES[code] gives the state back.
 */
public final class RecordingStateChecks {
   public static final RecordMapContext.RecordMapState Cold = RecordMapContext.States.COLD;
   public static final RecordMapContext.RecordMapState FarLongPause = RecordMapContext.States.FAR_LONG_PAUSE;
   public static final RecordMapContext.RecordMapState Warmup = RecordMapContext.States.WARMUP;
   public static final RecordMapContext.RecordMapState AutoPaused = RecordMapContext.States.AUTO_PAUSED;
   public static final RecordMapContext.RecordMapState Recording = RecordMapContext.States.RECORDING;
   public static final RecordMapContext.RecordMapState AwaitingGPS = RecordMapContext.States.AWAITING_GPS;
   public static final RecordMapContext.RecordMapState Paused = RecordMapContext.States.PAUSED;
   public static final RecordMapContext.RecordMapState ShuttingDown = RecordMapContext.States.SHUTTING_DOWN;

   /** No ride open yet. */
   public static final RecordMapContext.RecordMapState IDLE = Cold;
   public static final RecordMapContext.RecordMapState WARMUP = Warmup;
   /**
    * The state a ride is started or resumed in (the screen's and the service's start state): it
    * waits in Warmup for a good fix, which moves it on to Recording or AutoPaused.
    */
   public static final RecordMapContext.RecordMapState RECORDING = Warmup;
   public static final RecordMapContext.RecordMapState AUTO_PAUSED = AutoPaused;
   public static final RecordMapContext.RecordMapState PAUSED = Paused;
   /** Waiting for a usable fix. */
   public static final RecordMapContext.RecordMapState BAD_GPS = AwaitingGPS;
   public static final RecordMapContext.RecordMapState POOR_GPS = AwaitingGPS;
   /** After a long or far pause, until the rider resumes or finishes the ride. */
   public static final RecordMapContext.RecordMapState LONG_PAUSED = FarLongPause;
   public static final RecordMapContext.RecordMapState RESUMING = FarLongPause;
   /** The ride is being saved and the logger closes. */
   public static final RecordMapContext.RecordMapState SHUTDOWN = ShuttingDown;
   public static final RecordMapContext.RecordMapState STOPPED = ShuttingDown;
   /** The stock ride of the intro is shown as while recording. */
   public static final RecordMapContext.RecordMapState STOCK_INTRO = Recording;

   /** Indexed by code. */
   public static final RecordMapContext.RecordMapState[] STATES = {
         Cold, FarLongPause, Warmup, AutoPaused, Recording, AwaitingGPS, Paused, ShuttingDown };

   private RecordingStateChecks() {
   }

   /** A ride is running: warming up, recording, auto-paused or waiting for GPS. */
   public static boolean isRecording(RecordMapContext.RecordMapState state) {
      return state == Warmup || state == Recording || state == AutoPaused || state == AwaitingGPS;
   }

   /** Paused by the rider, automatically, or after a long pause. */
   public static boolean isPaused(RecordMapContext.RecordMapState state) {
      return state == Paused || state == AutoPaused || state == FarLongPause;
   }
}
