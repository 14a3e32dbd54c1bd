/*
 * Base for queued commands that also target one descriptor of a characteristic: it keeps the
 * descriptor, adds it to the inherited equality and hash, and exposes the Android descriptor that
 * BTLEGattCommandQueue writes and matches on completion.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

abstract class BTLEDescriptorCommand extends BTLECommand {

    private final BTLEDescriptor descriptor;

    public BTLEDescriptorCommand(BTLECharacteristic characteristic, BTLEDescriptor descriptor) {
        super(characteristic);
        this.descriptor = descriptor;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;

        BTLEDescriptorCommand other = (BTLEDescriptorCommand) o;

        // A null descriptor equals only another null one, and hashCode maps it to 0 to stay
        // consistent with that.
        if (descriptor == null) {
            return other.descriptor == null;
        } else return descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (descriptor == null ? 0 : descriptor.hashCode());
        return result;
    }

    public BTLEDescriptor getDescriptor() {
        return descriptor;
    }

    public BluetoothGattDescriptor getGattDescriptor() {
        return descriptor.getGattDescriptor();
    }
}
