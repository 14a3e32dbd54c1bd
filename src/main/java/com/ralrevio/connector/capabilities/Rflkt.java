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
		 * Called when a config load finishes.
		 * @param result results of config set attempt
		 */
		public void onLoadFailed(LoadConfigResult result);

		/**
		 * Called when the number of configs is received.
		 * @param count number of stored configs
		 */
		public void onLoadProgressChanged(int count);

		/**
		 * Called when a time sync is completed.
		 */
		public void onLoadComplete();

		/**
		 * Called when a new button is selected.
		 * @param position the 0 based button ID
		 */
		public void onPageIndexReceived(int position);

		/**
		 * called when the playback is set
		 * @param playback index of the watchface
		 */
		public void onBacklightPercentReceived(int playback);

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
		 * Called when enabled state (vibration and display) is changed.
		 * @param enabled state of the device's vibration/display
		 */
		public void onColorInvertedReceived(boolean enabled);

		/**
		 * Called when the List of Versions Received
		 * @param versions the versions received
		 */
		public void onConfigVersionsReceived(int[] versions);


		/**
		 * Called when a command failed.
		 */
		public void onAutoPageScrollReceived();

		/**
		 * Called when a button is pressed
		 * @param position the position (button)
		 * @param pressType the type of press
		 */
		public void onButtonPressed(DisplayButtonPosition position, ButtonPressType pressType);

		/**
		 * Called when the device state changes
		 *
		 * @param deviceEnabled whether or not the device's display and vibration are enabled
		 */
		public void onSleepOnDisconnectReceived(boolean deviceEnabled);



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
	 * Returned by loadConfig2 and reported through onConfigLoaded. BUSY and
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
	LoadConfigResult loadConfig2(DisplayConfiguration config);
	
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
