/*
 * Static helpers that turn Android GATT integer codes into this library's connection errors and
 * into readable names for log messages; none of them keep state.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;

class GattStatusMapper {

    static SensorConnectionError toConnectError(int status) {
        // Only two codes have a dedicated error, and any other status, including 0, maps to the
        // unknown error. For example, 257 gives BTLE_CONNECT_GATT_FAILURE and 133 gives
        // BTLE_CONNECT_GATT_UNKNOWN_ERROR.
        switch (status) {
            case 257/*BluetoothGatt.GATT_FAILURE*/:
                return SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
            case 141:
                return SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
            default:
                return SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
        }
    }

    /** Name of a GATT status code, for logs. */
    static String statusToString(int status) {
        // Codes without a case still get a name built from the number, so the result is never
        // null; for example, 9 becomes GATT_STATUS_9.
        switch (status) {
            case 0: return "GATT_SUCCESS";
            case 2: return "GATT_READ_NOT_PERMITTED";
            case 3: return "GATT_WRITE_NOT_PERMITTED";
            case 5: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 6: return "GATT_REQUEST_NOT_SUPPORTED";
            case 7: return "GATT_INVALID_OFFSET";
            case 8: return "GATT_CONN_TIMEOUT";
            case 13: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 15: return "GATT_INSUFFICIENT_ENCRYPTION";
            case 19: return "GATT_CONN_TERMINATE_PEER_USER";
            case 22: return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 62: return "GATT_CONN_FAIL_ESTABLISH";
            case 133: return "GATT_ERROR";
            case 141: return "GATT_ENCRYPTED_NO_MITM";
            case 143: return "GATT_CONNECTION_CONGESTED";
            case 257: return "GATT_FAILURE";
            default: return "GATT_STATUS_" + status;
        }
    }

    /** Name of a BluetoothProfile connection state, for logs. */
    static String stateToString(int state) {
        // Covers the four profile states 0 to 3; any other value, such as 7, becomes STATE_7.
        switch (state) {
            case 0: return "STATE_DISCONNECTED";
            case 1: return "STATE_CONNECTING";
            case 2: return "STATE_CONNECTED";
            case 3: return "STATE_DISCONNECTING";
            default: return "STATE_" + state;
        }
    }

}
