/*
 * Controls a Bluetooth LE display accessory over two characteristics: display commands go to one,
 * and configuration transfers and live element updates go to the other, while the device's answers
 * come back through onPacket. Loading a configuration runs a state machine kept in ConfigSession.
 * The config's hash is offered first, and only if the device rejects it is the full payload
 * streamed in 20-byte packets, with a 1-second tickTimer enforcing a 10-second limit on each wait.
 * Once a config is loaded, per-page PageQueues collect changed element values, and pollTimer
 * drains them into element-update packets, starting with the page the device shows. Button levels
 * reported by the device become single, double and long presses, and results reach listeners
 * through Runnables posted to handler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import checksum.Checksum;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import debug.CalibrationStore;
import devicename.DeviceNamePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DisplayStatePacket;
import logging.Logger2;
import timer.PeriodicTimer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements the capability interface on top of ControlPointHelper, whose executeWriteCommand and
 * writeByteToCharacteristic do the writes. Each send method returns the success() flag of that
 * write, while the device's reply arrives later as a packet in onPacket. All mutable state lives
 * in session and is read and written under its monitor.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

    private static final Logger2 logger = new Logger2("RFLKT_Helper");

    /**
     * Internal state machine state.
     */
    private static enum HelperState {
        /**
         * A load moves from READY to SENDING_HASH, then either straight back to READY on a hash
         * match, or on through WAIT_INIT_TRANSFER_RSP, SENDING_DATA and WAIT_END_TRANSFER_RSP
         * before returning to READY; any timeout or error also returns to READY through
         * finishLoad.
         */
        READY,
        SENDING_DATA,
        SENDING_HASH,
        WAIT_END_TRANSFER_RSP,
        WAIT_INIT_TRANSFER_RSP,
    }

    /**
     * Progress of one upload, created in handleReadyState and dropped by finishLoad or a delete.
     * The hash-check phase and the data phase share hashOffset and sequenceNumber; a rejected hash
     * resets the offsets so the data phase starts over from the first hash byte.
     */
    private static class TransferState {

        final byte[] configBytes;

        /**
         * Sum of config and hash lengths, because the hash bytes are sent at the head of the data
         * stream and count toward progress.
         */
        final int totalLength;

        /**
         * Computed once from the config bytes and sent in the end-transfer packet.
         */
        final int checksum;

        final byte[] hash;

        /**
         * Index of the next config byte to send; the data phase is over when it reaches
         * configBytes.length.
         */
        int payloadOffset = 0;

        /**
         * Data-packet counter; encodeDataPacket zeroes it on the first packet and writes it as a
         * single byte, so the value on the wire wraps modulo 256.
         */
        int sequenceNumber = 0;

        /**
         * Count of hash bytes already sent, advanced by 16 per hash-check packet and by up to 18
         * per data packet.
         */
        int hashOffset = 0;

        /**
         * Bytes counted by sendNextDataPacket after each accepted write, including the two header
         * bytes of each packet.
         */
        int bytesTransferred = 0;

        public TransferState(byte[] configBytes, byte[] hash) {
            this.configBytes = configBytes;
            this.checksum = Checksum.computeChecksum(configBytes);
            this.hash = hash;
            this.totalLength = configBytes.length + hash.length;
        }

        /**
         * Integer percentage clamped to 100, for example 66 of 132 bytes gives 50; the clamp is
         * needed because bytesTransferred also counts packet headers and can exceed totalLength.
         */
        public int getProgressPercent() {
            return Math.min(100, bytesTransferred * 100 / totalLength);
        }

    }

    /**
     * Holds every mutable field of the helper and doubles as the lock object, so readers and
     * writers synchronize on session rather than on the helper itself.
     */
    private static class ConfigSession {

        /** Currently loaded display configuration or null */
        DisplayConfiguration displayConfiguration;

        /**
         * -1 means unknown; getCurrentPage returns null for it and sendPendingElementUpdates
         * treats it as page 0.
         */
        int pageIndex = -1; // latest page index reported by the device

        /**
         * Filled once by initButtons for the detected product; display-state packets are fanned
         * out to these buttons by position.
         */
        final EnumMap<DisplayButtonPosition, Button> buttons = new EnumMap<DisplayButtonPosition, Button>(DisplayButtonPosition.class);

        /**
         * One queue per page, in the order of getPages; sendPendingElementUpdates uses the list
         * position as the page index it sends.
         */
        List<PageQueue> pageQueue = new ArrayList<PageQueue>();

        /**
         * Read and written only through getState and setState.
         */
        HelperState state = HelperState.READY;

        /**
         * Last delay passed to sendSetAutoPageScrollDelay, sent again by onConnected on every
         * connect.
         */
        int autoScrollDelay = 0;

        int backlightPercent; // latest backlight level received in a DCPR_BacklightPacket

        boolean colorInverted; // latest color inverted flag received in a DCPR_ColorInvertedPacket

        DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat; // latest date format received in a DCPR_DateDisplayOptionsPacket

        DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat; // latest time format received in a DCPR_DateDisplayOptionsPacket

        DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek; // latest day of week received in a DCPR_DateDisplayOptionsPacket

        DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle; // latest watch face style received in a DCPR_DateDisplayOptionsPacket

        /**
         * Set by notifyLoadComplete to the outcome of the latest load.
         */
        Rflkt.LoadConfigResult loadResult = null;

        /**
         * Non-null only while a load is in progress.
         */
        TransferState transfer;

        boolean extendedButtons;

        /**
         * Null until the device answers sendGetConfigVersions; selectConfigVersion then falls back
         * to the product type.
         */
        int[] configVersions;

        boolean sleepOnDisconnect;

    }

    /**
     * user_* events come from loadConfig, timer_tick from tickTimer, and the *_rsp_rcvd events
     * from the second switch in onPacket.
     */
    private static enum Event {
        user_load_config,
        user_delete_config,
        timer_tick,
        config_hash_rsp_rcvd,
        init_transfer_rsp_rcvd,
        data_packet_rsp_rcvd,
        end_transfer_rsp_rcvd,

    }

    /**
     * PRESSED waits up to 2 s for a long press, RELEASED_WAITING_FOR_DOUBLE waits 500 ms for a
     * second press, and PRESSED_COMPLETE absorbs the rest of a long press until release.
     */
    private static enum ButtonState {
        RELEASED_READY,
        PRESSED,
        RELEASED_WAITING_FOR_DOUBLE,
        PRESSED_COMPLETE,
    }

    /**
     * One update, either a value or a visibility change, for one display element. Identity is the
     * element index plus update type, so a queue holds at most one entry per pair.
     */
    private static class PageQueueItem {

        private final DisplayUpdateType updateType;

        private final DisplayElement element;

        /**
         * Holds element.getIndex(), which equals and hashCode use as the element identity.
         */
        private final int elementHashCode;

        public PageQueueItem(DisplayElement element, DisplayUpdateType updateType) {
            this.updateType = updateType;
            this.element = element;
            this.elementHashCode = element.getIndex();
        }

        /**
         * Serializes the element's state at send time, so only the latest value goes out even if
         * it changed several times while queued. A build error yields null, which
         * sendPendingElementUpdates drops.
         */
        public ByteArrayOutputStream getUpdateData() {
            try {
                return element.buildUpdate(updateType);
            } catch (Exception e) {
                logger.error("getUpdateData", e.getMessage());
                return null;
            }
        }

        /**
         * Returns true only when the stored state really changed, which lets PageQueue skip
         * re-queuing unchanged values. For HIDDEN the value must be a Boolean. For VALUE it must
         * be a String and the element a DisplayElementString, otherwise false is returned. Any
         * other update type raises AssertionError.
         */
        public boolean applyValue(DisplayUpdateType updateType, Object value) {
            switch (updateType) {
            case HIDDEN:
                boolean modifed = false;
                Boolean hidden = (Boolean) value;
                // The value is compared with isVisible and passed to setVisible as it stands.
                if (this.element.isVisible() != hidden) {
                    modifed = true;
                }
                if (modifed) {
                    this.element.setVisible(hidden);
                }
                return modifed;
            case VALUE:
                if (this.element instanceof DisplayElementString) {
                    String val = (String) value;
                    String oldVal = ((DisplayElementString) this.element).getValue();
                    // Equal strings, for example setting 12 twice, leave the item unchanged and
                    // not re-queued.
                    modifed = !oldVal.equals(val);
                    if (modifed) {
                        ((DisplayElementString) this.element).setValue(val);
                    }
                    return modifed;
                }
                logger.error("setProperty trying to set string value for a non string element");
                return false;
            }
            throw new AssertionError(updateType.name());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PageQueueItem other = (PageQueueItem) obj;
            // The index acts as the identity, which is what lets pendingItems.remove find an
            // earlier entry for the same element and update type.
            if (this.elementHashCode != other.elementHashCode)
                return false;
            if (this.updateType == null) {
                if (other.updateType != null)
                    return false;
            } else if (!this.updateType.equals(other.updateType))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            result = prime * result + this.elementHashCode;
            result = prime * result + ((this.updateType == null) ? 0 : this.updateType.hashCode());
            return result;
        }

        /**
         * @return true if this PageQueueItem is keyed on this key and update type
         */
        public boolean matches(String key, DisplayUpdateType updateType) {
            // Compares by qualified name rather than by index, so one key can match elements on
            // several pages; updateType must not be null here.
            return (this.element.getQualifiedName().equals(key) && this.updateType.equals(updateType));
        }

        public String getUpdateKey() {
            return this.element.getQualifiedName();
        }

        @Override
        public String toString() {
            return "PageQueueItem [updateType=" + this.updateType + ", getUpdateKey()=" + this.getUpdateKey() + "]";
        }
    }

    /**
     * Per-page update bookkeeping: items lists every updatable entry of the page, and pendingItems
     * holds those still to be sent, oldest first.
     */
    private static class PageQueue {

        private final List<PageQueueItem> items = new ArrayList<PageQueueItem>();

        private final Queue<PageQueueItem> pendingItems = new LinkedList<PageQueueItem>();

        private final String name;

        /**
         * Only elements with a non-empty qualified name are tracked. Each gets a HIDDEN item. A
         * string element that is not constant or unkeyed also gets a VALUE item, which starts out
         * pending so the first poll sends its initial value. HIDDEN items enter the pending queue
         * only after a change.
         */
        PageQueue(DisplayPage page) {
            this.name = "PageQueue-" + page.getPageIndex();
            for (DisplayElement element : page.getExpandedElements()) {
                String qualifiedName = element.getQualifiedName();
                if (qualifiedName != null && !qualifiedName.isEmpty()) {
                    if (element instanceof DisplayElementString) {
                        DisplayElementString elementString = (DisplayElementString) element;
                        if (!elementString.isConstantOrUnkeyed()) {
                            PageQueueItem item = new PageQueueItem(elementString, DisplayUpdateType.VALUE);
                            items.add(item);
                            pendingItems.add(item);
                        }
                    }
                    items.add(new PageQueueItem(element, DisplayUpdateType.HIDDEN));
                }
            }
        }

        /**
         * Propagate the {@code setProperty} event to all matching (key,updateType) items in the queue
         * 
         * @return True if the value was set otherwise false, null if no items found
         */
        Boolean setProperty(String key, DisplayUpdateType updateType, Object value) {
            boolean foundAtLeastOne = false;
            boolean itemUpdated = false;

            for (PageQueueItem item : items) {
                if (item.matches(key, updateType)) {
                    foundAtLeastOne = true;

                    if (item.applyValue(updateType, value)) {
                        logger.verbose(name, "setProperty", updateType, key, value);
                        // Removing before adding moves an existing entry to the tail instead of
                        // queuing it twice, since equality is element index plus update type.
                        pendingItems.remove(item);
                        pendingItems.add(item);
                        itemUpdated = true; // at least one item was modified
                    }
                }
            }

            // Tri-state result: true if some matching item changed, false if items matched but all
            // already held the value, null if nothing on this page matched.
            if (foundAtLeastOne && itemUpdated) {
                return true;
            } else if (foundAtLeastOne && !itemUpdated) {
                return false;
            }
            return null;
        }

        /**
         * Queue.remove() throws NoSuchElementException on an empty queue, so callers check
         * hasPending first.
         */
        public PageQueueItem pop() {
            PageQueueItem listItem = pendingItems.remove();
            logger.verbose(name, "pop", listItem);
            return listItem;
        }

        public boolean hasPending() {
            return pendingItems.size() > 0;
        }

        public PageQueueItem peek() {
            return pendingItems.peek();
        }

    }

    /**
     * Represents the state of a button on an RFLKT display device
     */
    private class Button {

        /**
         * Button is an inner class so its timer can call the helper's notifyButtonPressed;
         * position is also its key in session.buttons.
         */
        final private DisplayButtonPosition position;

        final private String label;

        /**
         * When true, a reported true flag means pressed; when false, the device's flag is read the
         * other way round, as updatePressed shows.
         */
        final private boolean invertedInput;

        private ButtonState state = ButtonState.RELEASED_READY;

        /**
         * Ticks every 100 ms while running, so the 2000 ms and 500 ms limits below are caught
         * within about one tick. handlePress starts it, handleRelease restarts it, and it stops
         * itself once a press type is reported.
         */
        private final PeriodicTimer holdTimer = new PeriodicTimer(100) {
            @Override
            protected void onTick() {
                switch (state) {
                case PRESSED:

                    // Held for 2 s: report LONG now and move to PRESSED_COMPLETE so the later
                    // release reports nothing.
                    if (holdTimer.getElapsedMillis() >= 2000) { // timeout after 2 seconds
                        logger.info(label, "timeout in", state);
                        state = ButtonState.PRESSED_COMPLETE;
                        notifyButtonPressed(position, Rflkt.ButtonPressType.LONG);
                        holdTimer.stop();
                    }

                    break;
                case RELEASED_WAITING_FOR_DOUBLE:
                    // No second press within 500 ms of release, so the first press counts as
                    // SINGLE.
                    if (holdTimer.getElapsedMillis() >= 500) { // timeout after 500 milliseconds
                        logger.info(label, "timeout in", state);
                        state = ButtonState.RELEASED_READY;
                        notifyButtonPressed(position, Rflkt.ButtonPressType.SINGLE);
                        holdTimer.stop();
                    }

                    break;
                // RELEASED_READY stops the timer and falls through to the shared break;
                // PRESSED_COMPLETE needs nothing because the LONG branch already stopped the
                // timer.
                case RELEASED_READY: // timer should have stopped already
                    holdTimer.stop();
                case PRESSED_COMPLETE:
                    break;

                }
            }
        };

        Button(DisplayButtonPosition position, boolean invertedInput) {
            this.position = position;
            this.label = "Button-" + position;
            this.invertedInput = invertedInput;
        }

        /**
         * Notify the state machine of either a change the button PRESSED/RELEASED state
         * 
         * @return false if the button was already in the specified state
         */
        boolean updatePressed(boolean isPressed) {
            // Maps the raw flag through invertedInput, then acts only on an edge; repeated reports
            // of the same level return false and leave the state machine alone. Example: with
            // invertedInput false, a reported false while RELEASED_READY counts as a press and
            // calls handlePress.
            final boolean wasPressed = this.isPressed();

            boolean betterBePressed = this.invertedInput ? isPressed : !isPressed;
            if (betterBePressed != wasPressed) {
                if (betterBePressed) {
                    this.handlePress();
                } else {
                    this.handleRelease();
                }
                return true;
            }

            return false;
        }

        /**
         * A press from RELEASED_READY starts timing a possible long press, and a press inside the
         * double-press window reports DOUBLE at once. Presses in other states are ignored.
         */
        void handlePress() {
            logger.info(this.label, "handlePress in", this.state);
            switch (this.state) {
            case RELEASED_READY:
                this.state = ButtonState.PRESSED;
                this.holdTimer.startDeferred();
                break;
            case RELEASED_WAITING_FOR_DOUBLE:
                this.state = ButtonState.RELEASED_READY;
                notifyButtonPressed(this.position, Rflkt.ButtonPressType.DOUBLE);
                this.holdTimer.stop();
                break;
            default:
                break;
            }
        }

        /**
         * Releasing a short press opens the 500 ms double-press window, with the timer restarted
         * so elapsed time counts from the release; releasing after a long press only returns to
         * ready.
         */
        void handleRelease() {
            logger.info(this.label, "handleRelease in", this.state);
            switch (this.state) {
            case PRESSED:
                this.state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
                this.holdTimer.restartDeferred();
                break;
            case PRESSED_COMPLETE:
                this.state = ButtonState.RELEASED_READY;
                break;
            default:
                break;
            }
        }

        public DisplayButtonPosition getPosition() {
            return this.position;
        }

        /**
         * PRESSED_COMPLETE still counts as pressed, so the edge check in updatePressed sees the
         * final release of a long press.
         */
        boolean isPressed() {
            return this.state == ButtonState.PRESSED || this.state == ButtonState.PRESSED_COMPLETE;
        }

    }

    /** Timer to handle config transfer timeouts */
    private final PeriodicTimer tickTimer = new PeriodicTimer(1000) {

        @Override
        protected void onTick() {
            // Each 1 s tick feeds timer_tick into the state machine, and the handlers compare
            // elapsed time against the 10 s limit. setState stops this timer in READY and restarts
            // it on every other state change.
            handleEvent(Event.timer_tick);
        }
    };

    /**
     * Runs only while element updates are pending: applyProperty starts it, and it stops itself
     * once sendPendingElementUpdates finds nothing to send. Each 200 ms tick sends at most one
     * element-update packet.
     */
    private final PeriodicTimer pollTimer = new PeriodicTimer(200) {

        @Override
        protected void onTick() {
            // Skipping while an update packet is still queued keeps at most one in flight; the
            // pending items stay queued for the next tick.
            if (getControlPointHost().getBtleConnection().hasQueuedPacket(Packet.Type.DTCP_ElementUpdatePacket)) {
                logger.info("onPoll queue is busy");
                return; // wait until the queue is free to send
            }

            if (!sendPendingElementUpdates()) {
                logger.verbose("onPoll no more element updates. Stop polling");
                pollTimer.stop();
            }
        }

    };

    /**
     * Used only for products without device-side auto-scroll. Its interval is set to the requested
     * delay in sendSetAutoPageScrollDelay, and onStateChanged stops it.
     */
    private final PeriodicTimer autoScrollTimer = new PeriodicTimer(1000) {

        @Override
        protected void onTick() {
            sendShowNextPage();
        }

    };

    /**
     * Listeners specific to RFLKT capability
     */
    private final CopyOnWriteArraySet<Rflkt.RflktListener> listeners = new CopyOnWriteArraySet<Rflkt.RflktListener>();

    /**
     * Used only to record load results through CalibrationStore.
     */
    private final Context context;

    /**
     * Carries page, backlight, color, date, scroll and sleep commands.
     */
    private final BTLECharacteristic displayControlPoint;

    /**
     * Carries hash checks, config transfers, deletes and element updates.
     */
    private final BTLECharacteristic dataTransferControlPoint;

    /**
     * All state and data for a configuration session
     */
    private final ConfigSession session = new ConfigSession();

    /**
     * Rejects characteristics of the wrong type with AssertionError before storing anything, then
     * picks the button layout from the host's product type. session.state already starts as READY,
     * so the final setState changes nothing and leaves tickTimer stopped.
     */
    public RFLKT_Helper(ControlPointHost host, BTLECharacteristic dcpChar, BTLECharacteristic dtcpChar, Context context) {
        super(host, dcpChar);

        if (!dcpChar.isType(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dcpChar.getType());
        } else if (!dtcpChar.isType(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dtcpChar.getType());
        } else {
            this.displayControlPoint = dcpChar;
            this.dataTransferControlPoint = dtcpChar;
            this.context = context;
        }

        initButtons(host.getProductType());

        setState(HelperState.READY); // initialization complete
    }

    @Override
    public void addListener(RflktListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(RflktListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Asks the device to show a page. session.pageIndex changes only when the device answers with
     * a DCPR_PageIndexPacket or a display-state packet.
     */
    @Override
    public boolean setWatchFace(int pageIndex) {
        logger.debug("sendSetPageIndex", pageIndex);
        final byte[] packet = DCPR_PageIndexPacket.encodeSetPage(pageIndex);
        return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_PageIndexPacket).success();
    }

    /**
     * A non-null config starts a load and null deletes the stored config. For a load the result
     * only says whether it started; the outcome arrives through notifyLoadComplete. Outside READY
     * both return LOAD_ALREADY_IN_PROGRESS.
     */
    @Override
    public Rflkt.LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration) {
        logger.debug("loadConfig", (displayConfiguration != null) ? "load" : "delete");

        if (displayConfiguration != null) {
            return handleEvent(Event.user_load_config, displayConfiguration);
        } else {
            return handleEvent(Event.user_delete_config);
        }
    }

    /**
     * Returns the config of the latest load attempt, which is stored as soon as loading starts and
     * kept even if the transfer later fails.
     */
    public DisplayConfiguration getDisplayConfiguration() {
        synchronized (this.session) {
            return this.session.displayConfiguration;
        }
    }

    /**
     * Validates the input, then sets the VALUE of every element whose qualified name equals
     * elementName, on every page. Returns false if no element matched, and throws
     * IllegalStateException when no config is loaded.
     */
    @Override
    public boolean setLogin(String elementName, String value) {
        if (elementName == null || elementName.isEmpty()) {
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
        } else if (value == null) {
            throw new IllegalArgumentException("setProperty value cannot be null");
        } else if (value.length() > 14) {
            throw new IllegalArgumentException("setProperty value cannot be longer than 14 characters " + elementName + " " + value);
        }

        return applyProperty(elementName, DisplayUpdateType.VALUE, value);
    }

    /**
     * Sends configIndex as the value of a DCPR_BacklightPacket; the cached backlight level changes
     * only when the device replies.
     */
    @Override
    public boolean selectConfig(int configIndex) {
        logger.debug("sendSetBacklightPercent", configIndex);
        final byte[] packet = DCPR_BacklightPacket.encodeSetBacklight(configIndex);
        return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_BacklightPacket).success();
    }

    /**
     * Returns the last page index the device reported, or -1 before any report.
     */
    @Override
    public int getConfigCount() {
        synchronized (this.session) {
            return this.session.pageIndex;
        }
    }

    /**
     * Sends enabled as the color-inverted flag; the cached flag changes only on the device's
     * reply.
     */
    @Override
    public boolean setDisplayEnabled(boolean enabled) {
        logger.debug("sendSetColorInverted", enabled);
        final byte[] packet = DCPR_ColorInvertedPacket.encodeSetColorInverted(enabled);
        return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_ColorInvertedPacket).success();
    }

    public int getAutoScrollDelay() {
        synchronized (this.session) {
            return this.session.autoScrollDelay;
        }
    }

    /**
     * Queries config versions first so a later loadConfig can pick a version. It then sets the
     * clock to the current local time, asks which page is shown, and re-applies the saved
     * auto-scroll delay.
     */
    @Override
    public void onConnected() {
        super.onConnected();

        this.registerCapability(Capability.CapabilityType.Rflkt);

        /**
         * Send commands to update or populate data cache
         */
        this.sendGetConfigVersions();
        this.sendSetDate(Calendar.getInstance());
        this.sendGetPageIndex();
        this.sendSetAutoPageScrollDelay(getAutoScrollDelay());
    }

    /**
     * Any connection state change stops the software auto-scroll timer; it restarts only when
     * sendSetAutoPageScrollDelay runs again, as it does in onConnected.
     */
    @Override
    protected void onStateChanged() {
        super.onStateChanged();

        logger.info("onDeviceNotConnected stopping autoscroll");
        autoScrollTimer.stop();
    }

    /**
     * Works in two passes. The first updates cached state and notifies listeners under the session
     * lock. The second, outside the lock, turns transfer responses into state-machine events.
     * Failed responses in the first pass are logged and leave the cache untouched.
     */
    @Override
    public void onPacket(Packet packet) {
        /**
         * <pre>
         * Process the packet here but do not invoke any handleEvent() methods inside the synchronized block. 
         * If an action needs to be taken based on the processing of this packet then handleEvent() 
         * will be called by the second switch statement.
         * </pre>
         */
        synchronized (this.session) {
            switch (packet.getType()) {
            // The device name can supply a product type when the host's type was not recognised;
            // initButtons ignores this if buttons already exist.
            case DeviceNamePacket:
                DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
                final String deviceName = deviceNamePacket.getDeviceName();
                this.initButtons(ProductType.fromName(deviceName));
                break;
            case DCPR_PageIndexPacket:
                DCPR_PageIndexPacket dcprPageIndexPacket = (DCPR_PageIndexPacket) packet;
                if (dcprPageIndexPacket.isSuccess()) {
                    final int pageIndex = dcprPageIndexPacket.getPageIndex();
                    this.session.pageIndex = pageIndex;
                    notifyPageIndex(pageIndex);
                } else {
                    logger.error("processPacket invalid packet", packet);
                }
                break;
            case DCPR_PlaySoundPacket:
                DCPR_PlaySoundPacket dcprPlaySoundPacket = (DCPR_PlaySoundPacket) packet;
                logger.logPacketOutcome(dcprPlaySoundPacket.isSuccess(), packet);
                break;
            case DCPR_BacklightPacket:
                DCPR_BacklightPacket dcprBacklightPacket = (DCPR_BacklightPacket) packet;
                if (dcprBacklightPacket.isSuccess()) {
                    final int backlightPercent = dcprBacklightPacket.getBacklightPercent();
                    this.session.backlightPercent = backlightPercent;
                    notifyBacklightPercent(backlightPercent);
                } else {
                    logger.error("processPacket invalid packet", packet);
                }
                break;
            case DCPR_DateDisplayOptionsPacket:
                DCPR_DateDisplayOptionsPacket dcprDateDisplayOptionsPacket = (DCPR_DateDisplayOptionsPacket) packet;
                if (dcprDateDisplayOptionsPacket.isSuccess()) {
                    final DCPR_DateDisplayOptionsPacket.DisplayDateFormat displayDateFormat = dcprDateDisplayOptionsPacket.getDateFormat();
                    this.session.dateFormat = displayDateFormat;
                    final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat = dcprDateDisplayOptionsPacket.getTimeFormat();
                    this.session.timeFormat = displayTimeFormat;
                    final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek displayDayOfWeek = dcprDateDisplayOptionsPacket.getDayOfWeek();
                    this.session.dayOfWeek = displayDayOfWeek;
                    final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle = dcprDateDisplayOptionsPacket.getWatchFaceStyle();
                    this.session.watchFaceStyle = watchFaceStyle;
                    notifyDisplayOptions(displayDateFormat, displayTimeFormat, displayDayOfWeek, watchFaceStyle);
                } else {
                    logger.error("processPacket invalid packet", packet);
                }
                break;
            case DCPR_ColorInvertedPacket:
                DCPR_ColorInvertedPacket dcprColorInvertedPacket = (DCPR_ColorInvertedPacket) packet;
                if (dcprColorInvertedPacket.isSuccess()) {
                    final boolean colorInverted = dcprColorInvertedPacket.isInverted();
                    this.session.colorInverted = colorInverted;
                    notifyColorInverted(colorInverted);
                } else {
                    logger.error("processPacket invalid packet", packet);
                }
                break;
            case DCPR_ConfigVersionsPacket:
                DCPR_ConfigVersionsPacket dcprConfigVersionsPacket = (DCPR_ConfigVersionsPacket) packet;
                if (dcprConfigVersionsPacket.isSuccess()) {
                    final int[] configVersions = dcprConfigVersionsPacket.getVersions();
                    this.session.configVersions = configVersions;
                    notifyConfigVersions(configVersions);
                } else {
                    logger.error("processPacket invalid packet", packet);
                }
                break;
            case DCP_DisplayStatePacket:
                // The page index is notified only when it actually changes, and each known button
                // gets its pressed flag so its state machine can detect presses and releases.
                DCPR_DisplayStatePacket dcpDisplayStatePacket = (DCPR_DisplayStatePacket) packet;
                final int pageIndex = dcpDisplayStatePacket.getDisplayedPageIndex();
                if (this.session.pageIndex != pageIndex) {
                    this.session.pageIndex = pageIndex;
                    notifyPageIndex(pageIndex);
                }

                for (Button button : this.session.buttons.values()) {
                    button.updatePressed(dcpDisplayStatePacket.isButtonPressed(button.getPosition()));
                }

                break;
            case DCPR_AutoPageScrollPacket:
                // Only success is reported; no delay value is cached from the response.
                DCPR_AutoPageScrollPacket dcprAutoPageScrollPacket = (DCPR_AutoPageScrollPacket) packet;
                if (dcprAutoPageScrollPacket.isSuccess()) {
                    notifyAutoPageScroll();
                } else {
                    logger.error("processPacket invalid packet", packet);
                }
                break;
            case DCPR_SleepOnDisconnectPacket:
                DCPR_SleepOnDisconnectPacket sleepOnDisconnectPacket = (DCPR_SleepOnDisconnectPacket) packet;
                if (sleepOnDisconnectPacket.isSuccess()) {
                    boolean sod = sleepOnDisconnectPacket.isSleepOnDisconnect();
                    this.session.sleepOnDisconnect = sod;
                    notifySleepOnDisconnect(sod);
                } else {
                    logger.error("processPacket invalid packet", packet);
                }
                break;
            default:
                break;

            }
        }

        switch (packet.getType()) {
        case DTCPR_ConfigHashPacket:
            DTCPR_ConfigHashPacket dtcprHashRspPacket = (DTCPR_ConfigHashPacket) packet;
            handleEvent(Event.config_hash_rsp_rcvd, dtcprHashRspPacket);
            break;
        case DTCPR_InitDataTransferPacket:
            DTCPR_InitDataTransferPacket dtcprInitTxPacket = (DTCPR_InitDataTransferPacket) packet;
            handleEvent(Event.init_transfer_rsp_rcvd, dtcprInitTxPacket);
            break;
        // A data-packet acknowledgement is passed on without its packet, as the data-phase handler
        // needs no argument.
        case DTCP_PacketResponsePacket:
            handleEvent(Event.data_packet_rsp_rcvd);
            break;
        case DTCPR_EndTransferPacket:
            DTCPR_EndTransferPacket dtcprEndTxPacket = (DTCPR_EndTransferPacket) packet;
            handleEvent(Event.end_transfer_rsp_rcvd, dtcprEndTxPacket);
            break;
        default:
            break;
        }
    }

    /**
     * Needs both a loaded config and a known page index; an index of -1 yields null.
     */
    public DisplayPage getCurrentPage() {
        synchronized (this.session) {
            if (this.session.displayConfiguration != null && this.session.pageIndex >= 0) {
                return this.session.displayConfiguration.getPage(session.pageIndex);
            } else {
                return null;
            }
        }
    }

    /**
     * The answer is cached in session.configVersions by onPacket and decides the format of the
     * next load.
     */
    public boolean sendGetConfigVersions() {
        logger.debug("sendGetConfigVersions");
        final byte[] packet = DCPR_ConfigVersionsPacket.encodeGetConfigVersions();
        return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_ConfigVersionsPacket).success();
    }

    /**
     * The reply updates session.pageIndex, which getCurrentPage and the update-queue search depend
     * on.
     */
    public boolean sendGetPageIndex() {
        logger.debug("sendGetPageIndex");
        final byte[] packet = DCPR_PageIndexPacket.encodeGetPage();
        return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_PageIndexPacket).success();
    }

    /**
     * Sends enabled as the sleep-on-disconnect flag; session.sleepOnDisconnect changes only when
     * the device replies.
     */
    @Override
    public boolean setVibrateEnabled(boolean enabled) {
        logger.debug("sendSetSleepOnDisconnect", enabled);
        final byte[] packet = DCPR_SleepOnDisconnectPacket.buildSetSleepOnDisconnect(enabled);
        return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_SleepOnDisconnectPacket).success();
    }

    /**
     * Encodes the given calendar; onConnected passes the current local time.
     */
    public boolean sendSetDate(Calendar date) {
        logger.debug("sendSetDate", date);
        final byte[] packet = DCPR_DatePacket.encodeSetDate(date);
        return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_DatePacket).success();
    }

    /**
     * The delay must fit in 16 bits, 0 to 65535. Only three product types scroll on their own and
     * get the command. For the others, a delay of 0 stops the local timer and any other value
     * restarts it with that interval, returning true without writing anything.
     */
    public boolean sendSetAutoPageScrollDelay(int delayMsec) {
        if (delayMsec < 0 || delayMsec > 0xFFFF) {
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        }

        final boolean autoScrollSupported;
        switch (getHost().getProductType()) {
        case MAGELLAN_BOISE:
        case MAGELLAN_ECHO:
        case TIMEX_M054:
            autoScrollSupported = true;
            break;
        default:
            autoScrollSupported = false;
            break;
        }

        // Stored before sending, so onConnected re-applies it even if this write fails.
        synchronized (this.session) {
            this.session.autoScrollDelay = delayMsec;
        }

        logger.info("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, delayMsec);
        if (autoScrollSupported) {
            final byte[] packet = DCPR_AutoPageScrollPacket.encodeAutoPageScroll(delayMsec);
            return this.executeWriteCommand(this.displayControlPoint, packet, Packet.Type.DCPR_AutoPageScrollPacket).success();
        } else if (delayMsec == 0) {
            this.autoScrollTimer.stop();
            return true;
        } else {
            // device can't scroll by itself, so page through on a timer
            this.autoScrollTimer.setIntervalMillis(delayMsec);
            this.autoScrollTimer.restart(false);
            return true;
        }

    }

    /**
     * Moves to the entry after the current page in getInactivePages, wrapping to the first; with
     * pages 0, 2 and 5 in that list, page 2 goes to 5 and page 5 to 0. Returns false when no page
     * is current, the list has fewer than two pages, or the current page is not in it.
     */
    public boolean sendShowNextPage() {
        final DisplayPage currentPage = getCurrentPage();
        if (currentPage == null) {
            logger.error("sendShowNextPage getPage() returned null");
            return false;
        } else {
            final List<DisplayPage> visiblePages = getDisplayConfiguration().getInactivePages();
            if (visiblePages.size() > 1) {
                int index = visiblePages.indexOf(currentPage);
                if (index >= 0 && index < (visiblePages.size() - 1)) { // not the last page
                    // increment
                    return setWatchFace(visiblePages.get(index + 1).getPageIndex());
                } else if (index == (visiblePages.size() - 1)) { // last page
                    // go back to the first page
                    return setWatchFace(visiblePages.get(0).getPageIndex());
                } else {
                    logger.error("sendShowNextPage invalid visible page index", index);
                    return false;
                }
            } else {
                logger.info("sendShowNextPage not enough visible pages");
                return false;
            }
        }
    }

    /**
     * Removes all listeners.
     */
    @Override
    protected void clearState() {
        // Only listeners are cleared; session data, queues and timers keep their state.
        this.listeners.clear();
    }

    /**
     * Reads the state once and hands the event to that state's handler, which takes the session
     * lock itself. Only the two user events produce a result; other events return null. Timer
     * ticks are left out of the verbose log.
     */
    private LoadConfigResult handleEvent(Event currentEvent, Object... args) {
        final HelperState state = getState();
        if (currentEvent != Event.timer_tick) {
            logger.verbose("handleEvent", currentEvent, "in", state);
        }
        LoadConfigResult result = null;

        switch (state) {
        case READY:
            result = handleReadyState(currentEvent, args);
            break;
        case SENDING_DATA:
            result = handleSendingDataState(currentEvent, args);
            break;
        case SENDING_HASH:
            result = handleSendingHashState(currentEvent, args);
            break;
        case WAIT_END_TRANSFER_RSP:
            result = handleWaitEndTransferState(currentEvent, args);
            break;
        case WAIT_INIT_TRANSFER_RSP:
            result = handleWaitInitTransferState(currentEvent, args);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + state);
        }

        return result;
    }

    private LoadConfigResult handleReadyState(Event currentEvent, Object[] args) {
        synchronized (this.session) {

            switch (currentEvent) {
            case user_load_config:
                synchronized (session) {
                    // The new config replaces the old one before the transfer starts, and the page
                    // queues are rebuilt, so every VALUE item of the new config is pending again.
                    this.session.displayConfiguration = (DisplayConfiguration) args[0];
                    if (this.session.displayConfiguration == null) {
                        throw new AssertionError();
                    }

                    session.pageQueue.clear();
                    for (final DisplayPage page : this.session.displayConfiguration.getPages()) {
                        PageQueue pageQueue = new PageQueue(page);
                        session.pageQueue.add(pageQueue);
                    }

                    // The version is the highest one the device reported, or the product fallback;
                    // it decides the binary produced by toBinary and so the hash.
                    final int configVersion = selectConfigVersion(this.session.configVersions, getHost().getProductType());
                    try {
                        final byte[] configBytes = this.session.displayConfiguration.toBinary(configVersion);
                        final byte[] hash = Checksum.computeHash(configBytes);

                        session.transfer = new TransferState(configBytes, hash);

                        // Both control points are claimed for the whole transfer. If they cannot
                        // be claimed the load is refused with BUSY and no transfer is kept, while
                        // the new config and page queues stay in place.
                        if (getControlPointHost().getBtleConnection().requestExclusiveMode("RFLKT_Helper", BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT,
                                BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
                            logger.info("requestExclusiveMode OK");
                        } else {
                            logger.error("requestExclusiveMode FAILED");
                            session.transfer = null;
                            return LoadConfigResult.BUSY;
                        }

                        // The first 16 hash bytes go out before the state switch, and setState
                        // then restarts the 10 s timer. SUCCESS here only means the load began.
                        this.sendNextHashPacket();
                        this.setState(HelperState.SENDING_HASH);
                        return LoadConfigResult.SUCCESS; // LOAD HAS STARTED
                    } catch (Exception exception) {
                        logger.error(exception.getMessage());
                        exception.printStackTrace();
                        return LoadConfigResult.CONFIG_ERROR;
                    }
                }
            case user_delete_config:
                // Local data is cleared first. The delete is a single opcode byte, and its result
                // comes from the write alone; no response is awaited.
                synchronized (session) {
                    this.session.displayConfiguration = null;
                    this.session.pageQueue.clear();
                    this.session.transfer = null;
                }

                return this.writeByteToCharacteristic(this.dataTransferControlPoint, DTCP_Packet.DTCP_OpCode.CONFIG_DELETE.getCode(),
                        Packet.Type.DTCP_DeleteConfigPacket).success() ? LoadConfigResult.SUCCESS : LoadConfigResult.CONNECTION_ERROR; // DELETE HAS COMPLETED
            // Ticks and transfer responses belong to an active load, so in READY they are only
            // logged.
            case timer_tick:
            case config_hash_rsp_rcvd:
            case init_transfer_rsp_rcvd:
            case data_packet_rsp_rcvd:
            case end_transfer_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;

            default:
                throw new AssertionError("Unexpected enum constant " + currentEvent);
            }

            return null;
        }
    }

    /**
     * Applies the change to every page queue, since one key can appear on several pages. Starts
     * pollTimer when something changed and it is not already running; a running timer picks up the
     * new items on its next tick. Returns true if any page had a matching item, even if no value
     * changed.
     */
    private boolean applyProperty(String key, DisplayUpdateType updateType, Object value) {
        logger.verbose("setProperty", updateType, key, value);
        Boolean result = null;
        boolean atLeastOneHit = false;
        boolean atLeastOneChange = false;
        synchronized (this.session) {
            if (this.session.displayConfiguration == null) {
                throw new IllegalStateException("Must call loadConfig() before setProperty()");
            }
            for (PageQueue pageQueue : session.pageQueue) {
                result = pageQueue.setProperty(key, updateType, value);
                if (result != null) {
                    atLeastOneHit = true;
                    if (result) {
                        atLeastOneChange = true;
                    }
                }
            }
            if (atLeastOneChange && !this.pollTimer.isRunning()) {
                this.pollTimer.start(true);
            } else if (!atLeastOneHit) {
                logger.error("setProperty element not found", key);
            }

            return atLeastOneHit;
        }
    }

    /**
     * @return true if the send was successful otherwise false
     */
    private boolean sendElementUpdates(List<ByteArrayOutputStream> updateDataList, int pageIndex) {
        // Packet layout: opcode, page index, item count, then each item's bytes. Page index and
        // count are each written as their low byte.
        logger.verbose("sendElementUpdates ", updateDataList.size(), pageIndex);
        ByteArrayOutputStream packetBuf = new ByteArrayOutputStream();
        packetBuf.write(DTCP_Packet.DTCP_OpCode.ELEMENTS_UPDATE.getCode());
        packetBuf.write((byte) pageIndex);
        packetBuf.write((byte) updateDataList.size());

        for (ByteArrayOutputStream updateData : updateDataList) {
            // ByteArrayOutputStream.write(byte[]) is the inherited OutputStream method, which
            // declares IOException; a failure abandons the whole packet.
            try {
                packetBuf.write(updateData.toByteArray());
            } catch (IOException e) {
                logger.error("sendElementUpdates", e.getMessage());
                return false;
            }
        }

        final byte[] packet = packetBuf.toByteArray();
        return this.executeWriteCommand(this.dataTransferControlPoint, packet, Packet.Type.DTCP_ElementUpdatePacket).success();
    }

    /**
     * Send a DTCP packet to initialize the data transfer.
     * 
     * @return true if the send was successful otherwise false
     */
    private boolean sendInitDataTransfer(byte[] configBytes) {
        final byte[] packet = DTCPR_InitDataTransferPacket.buildInitDataTransfer(configBytes);
        return this.executeWriteCommand(this.dataTransferControlPoint, packet, Packet.Type.DTCPR_InitDataTransferPacket).success();
    }

    private LoadConfigResult handleWaitInitTransferState(Event currentEvent, Object[] args) {
        synchronized (this.session) {

            switch (currentEvent) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case timer_tick:
                // elapsed counts from the last restart of tickTimer, which setState did on
                // entering this state, as in the other waiting states. The progress log fires only
                // when elapsed lands exactly on a multiple of 5000.
                long elapsed = this.tickTimer.getElapsedMillis();
                if (elapsed % 5000 == 0) {
                    logger.info("Still ", getState());
                }
                if (elapsed >= 10000) { // 10 seconds
                    finishLoad(LoadConfigResult.TIMEOUT, "init transfer response timout");
                }
                break;
            case config_hash_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case init_transfer_rsp_rcvd:
                DTCPR_InitDataTransferPacket dtcprInitTxPacket = (DTCPR_InitDataTransferPacket) args[0];
                boolean initRespSuccess = dtcprInitTxPacket.isSuccess();
                if (initRespSuccess) { // init transfer packets accepted
                    Boolean sentNextDataPacket = this.sendNextDataPacket(); // send a data packet as you will get a packet ack
                    // back and you may as well send more

                    if (sentNextDataPacket == null) {
                        finishLoad(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED"); // CONCLUDE LOAD
                    } else {
                        // false means the end-transfer packet went out instead of data. With
                        // payloadOffset reset to 0, that happens only for an empty config payload.
                        if (!sentNextDataPacket) {
                            throw new AssertionError("Only data packet should have been sent");
                        }

                        this.setState(HelperState.SENDING_DATA);
                    }
                } else { // init transfer packets NAKed
                    finishLoad(LoadConfigResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED"); // CONCLUDE LOAD
                }
                break;
            case data_packet_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case end_transfer_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;

            default:
                throw new AssertionError("Unexpected enum constant " + currentEvent);
            }

            return null;
        }
    }

    private LoadConfigResult handleWaitEndTransferState(Event currentEvent, Object[] args) {
        synchronized (this.session) {

            switch (currentEvent) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case timer_tick:
                long elapsed = this.tickTimer.getElapsedMillis();
                if (elapsed % 5000 == 0) {
                    logger.info("Still ", getState());
                }
                if (elapsed >= 10000) { // 10 seconds
                    finishLoad(LoadConfigResult.TIMEOUT, "end transfer response timout");
                }
                break;
            case config_hash_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case init_transfer_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case data_packet_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case end_transfer_rsp_rcvd:
                // Receiving the end-transfer response in this state concludes the load as SUCCESS
                // when the device accepted the transfer, otherwise as DEVICE_ERROR.
                DTCPR_EndTransferPacket dtcprEndTxPacket = (DTCPR_EndTransferPacket) args[0];
                if (!dtcprEndTxPacket.isSuccess()) {
                    finishLoad(LoadConfigResult.DEVICE_ERROR, "DTCPR_EndTransferPacket FAILED"); // CONCLUDE LOAD
                    break;
                }
                finishLoad(LoadConfigResult.SUCCESS, "Transfer complete"); // CONCLUDE LOAD

                // After a completed transfer the page index is queried again, so session.pageIndex
                // is refreshed against the new config.
                this.sendGetPageIndex();

                break;

            default:
                throw new AssertionError("Unexpected enum constant " + currentEvent);
            }

            return null;
        }
    }

    private LoadConfigResult handleSendingDataState(Event currentEvent, Object[] args) {
        synchronized (this.session) {

            switch (currentEvent) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case timer_tick:
                long elapsed = this.tickTimer.getElapsedMillis();
                if (elapsed % 5000 == 0) {
                    logger.info("Still ", getState());
                }
                if (elapsed >= 10000) { // 10 seconds
                    finishLoad(LoadConfigResult.TIMEOUT, "data packet response timout");
                }
                break;
            case config_hash_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case init_transfer_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case data_packet_rsp_rcvd:
                // Each acknowledgement triggers exactly one next packet, so at most one data
                // packet awaits acknowledgement at a time.
                Boolean sentNextDataPacket = this.sendNextDataPacket();

                if (sentNextDataPacket == null) {
                    finishLoad(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED"); // CONCLUDE LOAD
                } else if (sentNextDataPacket) { // send a data packet as you will get a packet ack back and you may as well send more
                    // RESTART TIMER
                    this.tickTimer.restartDeferred();
                } else { // data packets finished, wait for an end transfer response
                    // setState restarts tickTimer here, giving the end-transfer response its own
                    // 10 s.
                    this.setState(HelperState.WAIT_END_TRANSFER_RSP);
                }
                break;
            case end_transfer_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;

            default:
                throw new AssertionError("Unexpected enum constant " + currentEvent);
            }

            return null;
        }
    }

    private LoadConfigResult handleSendingHashState(Event currentEvent, Object[] args) {
        synchronized (this.session) {

            switch (currentEvent) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case timer_tick:
                long elapsed = this.tickTimer.getElapsedMillis();
                if (elapsed % 5000 == 0) {
                    logger.info("Still ", getState());
                }
                if (elapsed >= 10000) { // 10 seconds
                    finishLoad(LoadConfigResult.TIMEOUT, "hash packet response timout");
                }
                break;
            case config_hash_rsp_rcvd:
                DTCPR_ConfigHashPacket dtcprHashRspPacket = (DTCPR_ConfigHashPacket) args[0];
                if (dtcprHashRspPacket.isSuccess()) {
                    logger.debug("DTCPR_ConfigHashPacket OK");
                    // The whole hash matched, the device already has this config
                    if (session.transfer.hashOffset == session.transfer.hash.length) {
                        finishLoad(LoadConfigResult.SUCCESS, "Hash check match");

                        this.sendGetPageIndex();

                    } else {
                        // More hash remains, so the next 16 bytes are sent without a state change
                        // or timer restart; all hash packets share one 10 s window.
                        this.sendNextHashPacket();
                    }
                } else {
                    logger.debug("DTCPR_ConfigHashPacket NOK");
                    // Rejected hash: both offsets go back to 0, so encodeDataPacket resends the
                    // hash from its first byte at the head of the data stream and resets
                    // sequenceNumber. The init request's write result is not checked; if no
                    // response arrives, the 10 s timeout ends the load.
                    session.transfer.payloadOffset = 0;
                    session.transfer.hashOffset = 0;
                    this.sendInitDataTransfer(session.transfer.configBytes);
                    this.setState(HelperState.WAIT_INIT_TRANSFER_RSP);
                }
                break;
            case init_transfer_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case data_packet_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;
            case end_transfer_rsp_rcvd:
                reportUnexpectedEvent(currentEvent);
                break;

            default:
                throw new AssertionError("Unexpected enum constant " + currentEvent);
            }

            return null;
        }
    }

    /**
     * @return true if a data packet was sent, false if the end transfer packet was sent, null if sending failed
     */
    private Boolean sendNextDataPacket() {
        logger.debug("sendNextDataPacket");
        // Encodes into a fresh 20-byte buffer and writes its whole backing array, so a short final
        // data packet is sent with trailing zero bytes. Progress uses buf.position(), the bytes
        // actually encoded.
        final ByteBuffer buf = ByteBuffer.allocate(20);
        final Packet.Type packetType = encodeDataPacket(buf);

        logger.debug("sendNextDataPacket sending", packetType);

        switch (packetType) {
        case DTCPR_DataPacket:
            if (this.executeWriteCommand(this.dataTransferControlPoint, buf.array(), packetType).success()) {
                final int progressPercent;
                synchronized (this.session) {
                    // Counted only after a successful write; the position includes the opcode and
                    // sequence bytes.
                    session.transfer.bytesTransferred += buf.position();
                    progressPercent = Math.min(100, session.transfer.getProgressPercent());
                }
                notifyLoadProgress(progressPercent);
                return true;
            } else {
                logger.error("sendNextDataPacket failed to send DTCPR_DataPacket");
                return null;
            }
        case DTCPR_EndTransferPacket:
            if (this.executeWriteCommand(this.dataTransferControlPoint, buf.array(), packetType).success()) {
                return false;
            } else {
                logger.error("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                return null;
            }
        default:
            throw new AssertionError();
        }
    }

    /**
     * Encodes the next data (or end transfer packet if there's no more data) into the buf parameter.
     * 
     * @return DataPacket or EndTransferPacket
     */
    private Packet.Type encodeDataPacket(ByteBuffer outBuf) {
        logger.debug("encodeDataPacket");

        final byte[] configBytes;
        final byte[] hash;
        synchronized (this.session) {
            configBytes = session.transfer.configBytes;
            hash = session.transfer.hash;

            final ByteBuffer tempBuf = ByteBuffer.allocate(20);

            // Layout is opcode, sequence byte, then up to 18 payload bytes: remaining hash bytes
            // first, then config bytes in the space left. With a 32-byte hash and 100 config
            // bytes, packet 0 carries 18 hash bytes and packet 1 the last 14 hash bytes plus 4
            // config bytes. Packets 2 to 6 then carry 18 config bytes each, packet 7 the last 6,
            // and the next call gives the end-transfer packet. bytesLeft counts config bytes only.
            int bytesLeft = configBytes.length - session.transfer.payloadOffset;
            Packet.Type packetType;
            if (bytesLeft > 0) {
                logger.debug("encodeDataPacket. bytesLeft=" + bytesLeft);
                // Create outgoing packet message
                packetType = Packet.Type.DTCPR_DataPacket;

                // Both offsets at 0 means this is the first data packet of the transfer.
                if (session.transfer.payloadOffset == 0 && session.transfer.hashOffset == 0) {
                    session.transfer.sequenceNumber = 0;
                }

                tempBuf.put(DTCP_Packet.DTCP_OpCode.DATA_PACKET.getCode());
                // Increment seqNum after use, so that its value is valid across multiple calls
                tempBuf.put((byte) session.transfer.sequenceNumber++);

                // Send the hash if it hasn't been sent yet
                if (session.transfer.hashOffset < hash.length) {
                    // At most 18 hash bytes fit after the two header bytes.
                    logger.debug("encode hash packet");
                    // Copy bytes into temp buffer
                    final int bytesToCopy = Math.min(18, (hash.length - session.transfer.hashOffset));
                    for (int i = 0; i < bytesToCopy; i++) {
                        tempBuf.put(hash[session.transfer.hashOffset + i]);
                    }

                    session.transfer.hashOffset += bytesToCopy;
                }

                // Send any remaining room with config data values
                final int freeBytes = tempBuf.remaining();
                // freeBytes is 0 after a full 18-byte hash chunk, so that packet carries no config
                // data.
                if (freeBytes > 0) {
                    // Get correct number of bytes from value array
                    int bytesToCopy = Math.min(freeBytes, bytesLeft);
                    for (int i = 0; i < bytesToCopy; i++) {
                        tempBuf.put(configBytes[session.transfer.payloadOffset + i]);
                    }
                    session.transfer.payloadOffset += bytesToCopy;
                }
            } else {
                logger.debug("encodeDataPacket no bytes left");

                // No more bytes left to transmit, create packet to communicate end of transfer
                packetType = Packet.Type.DTCPR_EndTransferPacket;
                // The end-transfer packet carries the config checksum and goes straight into
                // outBuf; tempBuf stays empty in this branch, so the copy below adds nothing.
                final byte[] packetBytes = DTCPR_EndTransferPacket.buildEndTransfer(session.transfer.checksum);
                for (int i = 0; i < packetBytes.length; i++) {
                    outBuf.put(packetBytes[i]);
                }
            }

            // Copies only the bytes written to tempBuf, using absolute get so its position does
            // not move; a buffer from ByteBuffer.allocate is array-backed.
            if (tempBuf.hasArray()) {
                final int bytesToCopyToOutbuf = tempBuf.position();
                for (int i = 0; i < bytesToCopyToOutbuf; i++) {
                    outBuf.put(tempBuf.get(i));
                }
            }

            return packetType;
        }
    }

    private boolean sendNextHashPacket() {
        logger.debug("sendNextHashPacket");
        synchronized (this.session) {
            // Calling this with no config, or with the hash fully sent, raises AssertionError.
            if (this.session.displayConfiguration == null) {
                throw new AssertionError("sendNextHashPacket mMustLock.displayConfiguration == null");
            } else if (session.transfer.hashOffset == session.transfer.hash.length) {
                throw new AssertionError("sendNextHashPacket hash finished");
            }

            // The packet is opcode, a sequence byte of 0 for the first chunk and 1 for every later
            // one, and 16 hash bytes. With a 32-byte hash, two packets go out and hashOffset
            // reaches 32, which handleSendingHashState treats as a full match on the next success
            // response.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(18);
            byteBuffer.put(DTCP_Packet.DTCP_OpCode.CONFIG_HASH.getCode());
            final byte sequenceNum = (session.transfer.hashOffset == 0) ? (byte) 0x00 : (byte) 0x01;
            byteBuffer.put(sequenceNum);
            for (int i = 0; i < 16; i++) {
                byteBuffer.put(session.transfer.hash[session.transfer.hashOffset + i]);
            }
            session.transfer.hashOffset += 16;

            return executeWriteCommand(this.dataTransferControlPoint, byteBuffer.array(), Packet.Type.DTCPR_ConfigHashPacket).success();
        }
    }

    /**
     * Will determine the most advanced config verions supported by the device.
     * 
     * @return version
     */
    private static int selectConfigVersion(int[] configVersions, ProductType productType) {
        // Takes the highest reported version and keeps it only if it lies in 1 to 3. Examples: [1,
        // 2] gives 2. Null gives -1, an empty array gives Integer.MIN_VALUE, and [4] is out of
        // range, so all three fall back to the product type.
        int preferredVersion;
        if (configVersions != null) {
            preferredVersion = Integer.MIN_VALUE;
            for (int version : configVersions) {
                if (version > preferredVersion) {
                    preferredVersion = version;
                }
            }
        } else {
            preferredVersion = -1;
        }

        if (preferredVersion < 1 || preferredVersion > 3) { // not supported or empty
            logger.info("preferredVersion supported config versions unknown or invalid. Using device name to determine version",
                    preferredVersion);
            // Fallback: two product types get version 3; every other type, including unknown ones,
            // gets 1.
            preferredVersion = (productType == ProductType.WAHOO_RFLKT) ? 1 :
                    (productType == ProductType.WAHOO_RFLKT_PLUS) ? 1 :
                            (productType == ProductType.TIMEX_M054) ? 1 :
                                    (productType == ProductType.MAGELLAN_ECHO) ? 3 :
                                            (productType == ProductType.MAGELLAN_BOISE) ? 3 :
                                                    1;
        }

        return preferredVersion;
    }

    private HelperState getState() {
        synchronized (this.session) {
            return this.session.state;
        }
    }

    /**
     * Changes the state under the lock but does logging and timer work outside it. Entering READY
     * stops tickTimer, and entering any other state restarts it deferred, so each state gets a
     * fresh 10 s window. Setting the same state again does nothing.
     */
    private void setState(HelperState newState) {
        final HelperState oldState;
        final boolean changed;
        synchronized (this.session) {
            oldState = this.session.state;
            if (oldState != newState) {
                changed = true;
                this.session.state = newState;

            } else {
                changed = false;
            }
        }

        if (changed) {
            logger.info("setState", oldState, ">>", newState);
            logger.logState(newState.toString());
            if (newState == HelperState.READY) {
                this.tickTimer.stop();
            } else {
                this.tickTimer.restartDeferred();
            }
        }
    }

    /**
     * Runs only while no buttons exist, so the first recognised product type wins. If the
     * constructor passes an unrecognised type, the map stays empty and a later DeviceNamePacket
     * can fill it.
     */
    private void initButtons(ProductType productType) {
        synchronized (this.session) {
            if (this.session.buttons.size() == 0) {
                if ((productType == ProductType.WAHOO_RFLKT) || (productType == ProductType.WAHOO_RFLKT_PLUS)) {
                    logger.info("initButtons", productType);

                    this.session.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST, false));
                    this.session.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST, false));
                    this.session.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST, false));
                    this.session.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST, false));

                    this.session.extendedButtons = false; // 4-button configuration
                } else if ((productType == ProductType.MAGELLAN_ECHO) || (productType == ProductType.MAGELLAN_BOISE)) {
                    logger.info("initButtons", productType);

                    this.session.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST, false));
                    this.session.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST, false));
                    this.session.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST, false));
                    this.session.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST, false));
                    this.session.buttons.put(DisplayButtonPosition.SCREEN, new Button(DisplayButtonPosition.SCREEN, false));

                    this.session.extendedButtons = true; // 5-button configuration
                } else if (productType == ProductType.TIMEX_M054) {
                    logger.info("initButtons", productType);

                    // For this product a reported true flag means pressed, so its buttons use
                    // invertedInput true. It has no SCREEN button, yet extendedButtons is set.
                    this.session.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST, true));
                    this.session.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST, true));
                    this.session.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST, true));
                    this.session.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST, true));

                    this.session.extendedButtons = true;
                } else {
                    logger.error("initButtons unexpected display device", productType);
                }
            }
        }
    }

    /**
     * Notify the state machine of a completed configuration transfer.
     */
    private void finishLoad(Rflkt.LoadConfigResult loadResult, String reason) {
        // Drops the transfer first, then tells listeners the result, then enters READY, which
        // stops tickTimer, and finally releases both control points. Because the state is READY
        // afterwards, a new loadConfig is accepted.
        logger.logOutcome(loadResult.success(), "goto_READY", loadResult, reason);

        synchronized (this.session) {
            // Conclude transfer and free memory
            this.session.transfer = null;
        }

        notifyLoadComplete(loadResult); // CONCLUDE LOAD

        setState(HelperState.READY);

        logger.info("releaseExclusiveMode");
        getControlPointHost().getBtleConnection().releaseExclusiveMode("RFLKT_Helper");
    }

    /**
     * Send a number of DTCP packets for elements whose current values need to be updated on the device.
     */
    private boolean sendPendingElementUpdates() {
        final List<ByteArrayOutputStream> updateDataList = new ArrayList<ByteArrayOutputStream>();
        int pageIndex;
        synchronized (this.session) {
            PageQueue noticedItem = null;
            int viewIndex = this.session.pageIndex;
            int pageCount = session.pageQueue.size();

            // An unknown page (-1) falls back to page 0, and an index beyond the queue list is
            // clamped to the last page. With no pages the search loop never runs and false is
            // returned.
            if (viewIndex < 0) {
                logger.info("pageIndex unknown using index 0");
                viewIndex = 0;
            } else if (viewIndex >= pageCount) {
                logger.error("checkSendElementUpdates IndexOutOfBounds pageIndex=", viewIndex, "pageCount=", pageCount);
                viewIndex = pageCount - 1;
            }

            pageIndex = viewIndex;

            // Search outwards from the displayed page for a page with pending updates
            int distance = 0;
            // Search order from the displayed page: distance 0 checks that page, then each step
            // tries the page left in pageIndex, viewIndex + distance and viewIndex - distance,
            // wrapping around. With 4 pages and viewIndex 1 the order is 1, 2, 0, 3, so the
            // displayed page and its neighbours are served first.
            while (distance < pageCount) {
                PageQueue aPageQueue = session.pageQueue.get(pageIndex);
                if (!aPageQueue.hasPending()) {
                    pageIndex = viewIndex + distance;
                    if (pageIndex >= pageCount) {
                        pageIndex -= pageCount;
                    }
                    aPageQueue = session.pageQueue.get(pageIndex);
                    if (!aPageQueue.hasPending()) {
                        pageIndex = viewIndex - distance;
                        if (pageIndex < 0) {
                            pageIndex += pageCount;
                        }
                        aPageQueue = session.pageQueue.get(pageIndex);
                        if (!aPageQueue.hasPending()) {
                            distance++;
                            continue;
                        }
                    }
                }
                noticedItem = aPageQueue;
                break;
            }

            if (noticedItem == null) {
                return false;
            }

            // 20 byte packet minus opcode, page index and item count
            int bytesAvailable = 17;
            // Packs whole items in FIFO order until one no longer fits into the 17 bytes left
            // after the 3-byte header. For example, with items of 6, 6 and 6 bytes the space goes
            // from 17 to 11 to 5, and the third item waits for the next poll. Items whose update
            // could not be built are dropped.
            while (noticedItem.hasPending()) {
                final ByteArrayOutputStream updateData = noticedItem.peek().getUpdateData();
                if (updateData == null) {
                    noticedItem.pop();
                    continue;
                }
                if (bytesAvailable >= updateData.size()) {
                    noticedItem.pop();
                    updateDataList.add(updateData);
                    bytesAvailable -= updateData.size();
                    continue;
                }
                // An item larger than an empty packet could never be sent, so it is treated as an
                // internal error.
                if (bytesAvailable == 17) {
                    throw new AssertionError("update data is too big and will never fit in a packet");
                }
                break;
            }
        }

        // The write result is not checked; returning true keeps pollTimer running for the next
        // batch.
        if (updateDataList.size() > 0) {
            logger.verbose("updatePendingElements sending", updateDataList.size(), "items for page", pageIndex);
            this.sendElementUpdates(updateDataList, pageIndex);
            return true;
        } else {
            logger.trace("updatePendingElements nothing to send");
            return false;
        }
    }

    /**
     * Like the other notify methods, returns early with no listeners and otherwise posts one
     * Runnable that calls every listener on the handler's thread. CopyOnWriteArraySet lets
     * listeners be added or removed while that loop runs.
     */
    private void notifyLoadProgress(final int loadProgress) {
        logger.info("notifyLoadProgressChanged", loadProgress);
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onLoadProgressChanged(loadProgress);
                }
            }
        });
    }

    private void notifyLoadComplete(final Rflkt.LoadConfigResult result) {
        logger.info("notifyLoadComplete", result);

        // Stored even with no listeners; CalibrationStore is called only when at least one
        // listener exists.
        this.session.loadResult = result;

        if (this.listeners.isEmpty()) {
            return;
        }

        CalibrationStore.recordLoadResult(context, getHost().getProductType(), result);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A successful result calls onLoadComplete; every other result calls onLoadFailed
                // with it.
                if (result.success()) {
                    for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                        listener.onLoadComplete();
                    }
                } else {
                    for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                        listener.onLoadFailed(result);
                    }
                }
            }
        });
    }

    private void notifyButtonPressed(final DisplayButtonPosition position, final Rflkt.ButtonPressType buttonPressType) {
        logger.debug("notifyButtonPressed", position, buttonPressType);
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onButtonPressed(position, buttonPressType);
                }
            }
        });
    }

    private void notifyPageIndex(final int pageIndex) {
        logger.debug("notifyPageIndexReceived", pageIndex);
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onPageIndexReceived(pageIndex);
                }
            }
        });
    }

    private void notifyBacklightPercent(final int backlightPercent) {
        logger.debug("notifyBacklightPercentReceived", backlightPercent);
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onBacklightPercentReceived(backlightPercent);
                }
            }
        });
    }

    private void notifyConfigVersions(final int[] configVersions) {
        logger.debug("notifyConfigVersionsReceived", Arrays.toString(configVersions));
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    // Each listener gets its own copy, so one listener changing the array cannot
                    // affect the others or session.configVersions.
                    listener.onConfigVersionsReceived(Arrays.copyOf(configVersions, configVersions.length));
                }
            }
        });
    }

    private void notifyDisplayOptions(final DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
            final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
            final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek,
            final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle) {
        logger.debug("notifyDisplayOptionsReceived", dateFormat, timeFormat, dayOfWeek, watchFaceStyle);
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onDisplayOptionsReceived(dateFormat, timeFormat, dayOfWeek, watchFaceStyle);
                }
            }
        });

    }

    private void notifyColorInverted(final boolean colorInverted) {
        logger.debug("notifyColorInvertedReceived", colorInverted);
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onColorInvertedReceived(colorInverted);
                }
            }
        });
    }

    private void notifyAutoPageScroll() {
        logger.debug("notifyAutoPageScrollRecieved");
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onAutoPageScrollReceived();
                }
            }
        });
    }

    private void notifySleepOnDisconnect(final boolean sleepOnDisconnect) {
        logger.debug("notifySleepOnDisconnectReceived", sleepOnDisconnect);
        if (this.listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final RflktListener listener : RFLKT_Helper.this.listeners) {
                    listener.onSleepOnDisconnectReceived(sleepOnDisconnect);
                }
            }
        });
    }

    /**
     * Reads the state through getState, taking the session lock again, which is reentrant when
     * called from the handlers.
     */
    private void reportUnexpectedEvent(Event event) {
        logger.error("Unexpected event", event, "in state", getState());
    }

}
