package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

/**
 * Capability for the Rflkt display; command outcomes and button events reach RflktListener
 * instances added through addListener.
 */
public interface Rflkt extends Capability {

	/**
	 * Interface to be notified when the Rflkt device responds to commands you've sent it.
	 */
	public interface RflktListener {

		/**
		 * Called when a config load ends without success.
		 * @param result why the load failed (any result but SUCCESS)
		 */
		public void onLoadFailed(LoadConfigResult result);

		/**
		 * Called after each data packet of a config load is sent.
		 * @param percent how much of the config has been sent, 0 to 100
		 */
		public void onLoadProgressChanged(int percent);

		/**
		 * Called when a config load ends with success.
		 */
		public void onLoadComplete();

		/**
		 * Called when the device reports the page it shows: in answer to a page index command, or
		 * when its display state shows another page.
		 * @param position the 0 based index of the page shown
		 */
		public void onPageIndexReceived(int position);

		/**
		 * Called when the device answers a backlight command.
		 * @param percent the backlight level in percent
		 */
		public void onBacklightPercentReceived(int percent);

		/**
		 * called when the display options are received
		 * @param dateFormat {@link DCPR_DateDisplayOptionsPacket.DisplayDateFormat}
		 * @param timeFormat {@link DCPR_DateDisplayOptionsPacket.DisplayTimeFormat}
		 * @param dayOfWeek {@link DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek}
		 * @param watchFaceStyle {@link DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle}
		 */
		public void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
											 DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
											 DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek,
											 DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle);

		/**
		 * Called when the device answers a color inversion command.
		 * @param inverted whether the display's colors are inverted
		 */
		public void onColorInvertedReceived(boolean inverted);

		/**
		 * Called when the device answers a config versions request.
		 * @param versions the version of each config stored on the device (each listener gets its own copy)
		 */
		public void onConfigVersionsReceived(int[] versions);


		/**
		 * Called when the device accepts an auto page scroll command.
		 */
		public void onAutoPageScrollReceived();

		/**
		 * Called when a button is pressed
		 * @param position the position (button)
		 * @param pressType the type of press
		 */
		public void onButtonPressed(DisplayButtonPosition position, ButtonPressType pressType);

		/**
		 * Called when the device answers a sleep-on-disconnect command.
		 *
		 * @param sleepOnDisconnect whether the device sleeps once it is disconnected
		 */
		public void onSleepOnDisconnectReceived(boolean sleepOnDisconnect);



	}

	/**
	 * Type of a DisplayButton press.
	 */
	public enum ButtonPressType {

		/** two or more quick presses of the button causes this event. */
		DOUBLE,

		/** Pressing and holding a button causes this event. */
		LONG,

		/**
		 * A press that is neither a double nor a long press.
		 */
		SINGLE,

	}

	/**
	 * Returned by loadConfig and reported through onLoadComplete or onLoadFailed. BUSY and
	 * LOAD_ALREADY_IN_PROGRESS are separate values, and only SUCCESS makes success() true.
	 */
	public enum LoadConfigResult {

		/** Another load config is in progress. */
		BUSY,

		/** config not valid */
		CONFIG_ERROR,

		CONNECTION_ERROR,

		DEVICE_ERROR,

		LOAD_ALREADY_IN_PROGRESS,

		/** Config set succeeded. */
		SUCCESS,

		TIMEOUT,
		;

		/**
		 * @return true iff result was success.
		 */
		public boolean success() {
			return this == SUCCESS;
		}
	}

	/**
	 * Add a listener to receive Rflkt responses.
	 */
	void addListener(RflktListener l);

	/**
	 * Remove a listener previously added with {@link #addListener}.
	 */
	void removeListener(RflktListener l);


	/**
	 * Sets the user's login
	 * @param IsLogin login?
	 * @param password the user's password
	 * @return true iff sets successful
	 */
	boolean setLogin(String IsLogin, String password);

	/**
	 * Turns on or off enabled state (display and vibration).
	 * @param enabled state of the device's vibration/display
	 * @return true iff sets successful
	 */
	boolean setDisplayEnabled(boolean enabled);

	/**
	 * Loads a display configuration onto the device.
	 */
	LoadConfigResult loadConfig(DisplayConfiguration config);
	
	/**
	 * Ask the Rflkt how many configs are stored in device memory.
	 */
	int getConfigCount();
	
	/**
	 * Enables/Disables playback of vibration motor
	 */
	boolean setVibrateEnabled(boolean vibrate);

    /**
     * Select watchface
     */
    boolean selectConfig(int index);

	/**
	 * Select digital sports display
	 */
	boolean setWatchFace(int index);
}
