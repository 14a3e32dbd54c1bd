/*
 * Supplies the latest speed sample on request and defines a listener for samples pushed to it.
 * SpeedSample is immutable and pairs a speed with a timestamp and a GPS timestamp; the GPS time
 * has no getter and appears only in toString.
 */
package app.wahoo.listeners;

import app.units.Speed;
import app.units.Timestamp;

public interface SpeedSource {

	interface SpeedSampleListener {
		void onSpeedSample(SpeedSample speedSample);
	}

	SpeedSample getSample();


	class SpeedSample {
		private final Timestamp time;
		private final Timestamp gpsTime;
		private final Speed speed;

		public SpeedSample(Timestamp time, Timestamp gpsTime, Speed speed) {
			this.time = time;
			this.gpsTime = gpsTime;
			this.speed = speed;
		}

		public Speed getSpeed() {
			return speed;
		}

		public Timestamp getTime() {
			return time;
		}

		@Override
		public String toString() {
			return "Data [time=" + time + ", gpsTime=" + gpsTime + ", speed=" + speed + "]";
		}
	}
}
