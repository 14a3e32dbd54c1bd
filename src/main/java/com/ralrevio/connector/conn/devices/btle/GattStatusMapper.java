package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;

class GattStatusMapper {

    static SensorConnectionError toConnectError(int status) {
        // Status 257 is the failure constant named beside it. Any status not listed maps to the
        // unknown error.
        switch (status) {
            case 257/*BluetoothGatt.GATT_FAILURE*/:
                return SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
            case 141:
                return SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
            default:
                return SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
        }
    }

}
