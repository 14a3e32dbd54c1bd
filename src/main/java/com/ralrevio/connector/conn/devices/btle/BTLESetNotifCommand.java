/*
 * Command that writes a characteristic's descriptor to turn notifications on or off, after which
 * the queue calls setCharacteristicNotification with the matching flag. Equality includes the
 * value bytes, so an enable and a disable for the same descriptor are separate queue entries.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

class BTLESetNotifCommand extends BTLEDescriptorCommand {

    private final byte[] value;
    private final String description;

    public BTLESetNotifCommand(BTLECharacteristic characteristic, BTLEDescriptor descriptor, boolean enable) {
        super(characteristic, descriptor);

        if (enable)
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        else
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        this.description = "BTLECommandSetNotif [" + characteristic + " " + enable + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;

        BTLESetNotifCommand other = (BTLESetNotifCommand) o;

        return Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(value);
        return result;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.SET_NOTIF;
    }

    /**
     * Returns the stored array without copying it; that array is one of the
     * BluetoothGattDescriptor constants.
     */
    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return description;
    }
}
