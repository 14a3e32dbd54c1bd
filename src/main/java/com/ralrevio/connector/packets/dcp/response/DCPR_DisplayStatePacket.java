package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

/**
 * DISPLAY_STATE notification of a display: the page shown (1 byte), then one byte of button
 * flags, one bit per DisplayButtonPosition in declaration order (bit 0 = NORTH_EAST).
 */
public class DCPR_DisplayStatePacket extends DCP_Packet {

    private final int displayedPageIndex;

    private final int buttonFlags;

    public DCPR_DisplayStatePacket(byte[] bytes) {
        super(Packet.Type.DCP_DisplayStatePacket);
        this.displayedPageIndex = bytes[0] & 0xFF;
        this.buttonFlags = bytes.length > 1 ? bytes[1] & 0xFF : 0;
    }

    public int getDisplayedPageIndex() {
        return displayedPageIndex;
    }

    public boolean isButtonPressed(DisplayButtonPosition position) {
        return (buttonFlags & (1 << position.ordinal())) != 0;
    }

    @Override
    public String toString() {
        return "DCPR_DisplayStatePacket [page=" + displayedPageIndex + ", buttons=" + Integer.toBinaryString(buttonFlags) + "]";
    }
}
