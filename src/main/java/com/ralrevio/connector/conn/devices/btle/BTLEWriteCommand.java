/*
 * Command that writes a byte payload to a characteristic and is tagged with a packet type.
 * Equality and hash add the packet type to the inherited ones but ignore the bytes. Queueing a new
 * payload of the same type therefore replaces an equal pending write, and hasQueuedWrite finds
 * writes by this type.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.packets.Packet;

class BTLEWriteCommand extends BTLECommand {

    private final byte[] value;
    private final Packet.Type type;
    private final String description;

    public BTLEWriteCommand(BTLECharacteristic characteristic, byte[] value, Packet.Type type) {
        super(characteristic);
        // The array is stored as given, not copied.
        this.value = value;
        this.type = type;
        this.description = "BTLECommandWrite [" + characteristic + " " + type + "]";
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;

        BTLEWriteCommand other = (BTLEWriteCommand) o;

        return type == other.type;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.WRITE;
    }

    public Packet.Type getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return description;
    }
}
