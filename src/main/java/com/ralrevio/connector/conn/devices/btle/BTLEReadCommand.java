/*
 * Command that reads one characteristic. It adds only a fixed log description, so its equality is
 * whatever BTLECommand defines.
 */
package com.ralrevio.connector.conn.devices.btle;

class BTLEReadCommand extends BTLECommand {

    private final String description;

    public BTLEReadCommand(BTLECharacteristic characteristic) {
        super(characteristic);
        this.description = "BTLECommandRead [" + characteristic + "]";
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.READ;
    }

    @Override
    public String toString() {
        return description;
    }
}
