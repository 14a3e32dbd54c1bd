/*
 * Abstract base for a firmware control point. It checks the characteristic type, holds the host
 * that supplies firmware-upgrade listeners, and provides a progress notifier that posts events to
 * those listeners through a Handler. Subclasses supply connection, state and packet handling, plus
 * reset and upgrading status, all of which are declared abstract here.
 */
package com.ralrevio.connector.conn.characteristics;

import app.wahoo.listeners.FirmwareUpgradeListener;

import android.os.Handler;

import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

import logging.Logger2;

import java.util.Collection;

public abstract class FirmwareUpgradeCharacteristic extends ControlPointHelper {

    private static final Logger2 LOG = new Logger2("FCP_Helper");

    /**
     * Adds to ControlPointHost the calls a firmware subclass needs: the current listeners, a way
     * to set the upgrading flag, and an id.
     */
    public static interface FirmwareUpgradeHost extends ControlPointHost {
        public Collection<FirmwareUpgradeListener> getListeners();

        public void setUpgrading(boolean upgrading);

        public String getId();
    }

    /**
     * An inner class, so it uses the outer host and handler. Download and flash progress are
     * tracked apart, so equal percentages in the two phases do not hide each other.
     */
    class ProgressNotifier {

        /**
         * -1 is never a valid percent, so the first report, even 0, always passes the duplicate
         * check.
         */
        private volatile int lastPercent = -1;

        private volatile int lastFlashPercent = -1;

        public ProgressNotifier() {}

        void notifyDownloadProgress(final int percent, final boolean force) {
            // Repeats of the last percent are dropped unless force is set. For example, 40, 40, 41
            // posts 40 and 41 only.
            if (lastPercent == percent && !force) {
                // not interested
            } else {
                // Only multiples of 5 are logged: 45 is logged, 47 is posted but not logged.
                if (percent % 5 == 0) {
                    LOG.debug("notifyFirmwareDownloadProgressChanged", percent, force);
                }
                lastPercent = percent;

                // The collection is fetched when the progress is reported and iterated later on
                // the handler thread.
                final Collection<FirmwareUpgradeListener> listeners = host.getListeners();
                if (listeners.isEmpty()) {

                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (FirmwareUpgradeListener listener : listeners) {
                                listener.onUpgradeStarted(percent, force);
                            }
                        }
                    });
                }
            }
        }

        void notifyFlashProgress(final int percent, final boolean force) {
            if (lastFlashPercent == percent && !force) {
                // not interested
            } else {
                if (percent % 5 == 0) {
                    LOG.debug("notifyFirmwareFlashProgressChanged", percent, force);
                }
                lastFlashPercent = percent;

                final Collection<FirmwareUpgradeListener> listeners = host.getListeners();
                if (listeners.isEmpty()) {

                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (FirmwareUpgradeListener listener : listeners) {
                                listener.onUpgradeProgress(percent, force);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Unlike progress, every call is posted, with no duplicate check.
         */
        void notifyUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult result) {
            LOG.debug("notifyFirmwareUpgradeFailed", result);

            final Collection<FirmwareUpgradeListener> listeners = host.getListeners();
            if (listeners.isEmpty()) {

            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (FirmwareUpgradeListener listener : listeners) {
                            listener.onUpgradeFinished(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * Created with no Looper argument, so this class must be constructed on a thread that has a
     * Looper.
     */
    private final Handler handler = new Handler();

    private final FirmwareUpgradeHost host;
    private final BTLECharacteristic controlPoint;

    public FirmwareUpgradeCharacteristic(FirmwareUpgradeHost host, BTLECharacteristic controlPoint) {
        super(host, controlPoint);
        this.host = host;
        this.controlPoint = controlPoint;

        // The check runs after super has already received the characteristic; a wrong type still
        // aborts construction with IllegalArgumentException.
        if (!controlPoint.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }
    }

    /**
     * Narrows the return type so subclasses get the firmware host without a cast.
     */
    @Override
    protected FirmwareUpgradeHost getHost() {
        return host;
    }

    /**
     * These are redeclared abstract so that every concrete subclass must implement them.
     */
    @Override
    public abstract void onConnected();

    @Override
    public abstract void onStateChanged();

    @Override
    public abstract void onPacket(Packet p);

    public abstract void resetUpgrade();

    public abstract boolean isUpgrading();
}
