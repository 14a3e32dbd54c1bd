package com.ralrevio.connector.capabilities;

import java.util.UUID;

/**
 * Capability for confirming a device connection; listeners hear about set-up needs and the final
 * State.
 */
public interface ConfirmConnection extends Capability {

	/**
	 * State of confirmation request.
	 */
	public enum State {

		ACCEPTED,
		FAILED,
		READY,
		REJECTED,
		WAITING_SETUP,
		WAITING_USER_CONFIRMATION,

		;

		/**
		 * @return true iff waiting for set-up and/or confirm/reject of the
		 *         connection request.
		 */
		public boolean isBusy() {
			// READY, ACCEPTED, REJECTED and FAILED all count as not busy.
			return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
		}
	}

	/**
	 * Confirmation error.
	 */
	public enum Error {

		CONNECTION_ID_MISMATCH,
		DEVICE_ERROR,
		TIMEOUT;

	}

	/**
	 * Passed to requestConfirmation; each role carries the byte code given in its constant.
	 */
	public enum Role {
		ADMIN(1),
		MASTER(0),
		;

		private final byte code;

		private Role(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}
	}

	public interface ConfirmationListener {

		public void onSetupRequired();

		public void onConfirmationResult(State state, Error error);

	}

	public void addListener(ConfirmationListener confirmationListener);

	public void removeListener(ConfirmationListener confirmationListener);

	/**
	 * @return the State (ie. has the connection been confirmed).
	 */
	public State getState();

	/**
	 * @return true iff the connection has been confirmed.
	 */
	public boolean isConfirmed();

	public boolean requestReconfirmation();

	/**
	 * Ask the user to confirm this device connection request.
	 */
	public boolean requestConfirmation(Role role, String confirmationId, UUID btleDeviceUUID, String networkInfo);
	
}
