/*
 * Base for helpers that turn device packets into capabilities. Subclasses receive packets through
 * onPacket, call registerCapability when a kind of data first appears, and post listener callbacks
 * on the shared handler. One lock on the private capability state guards both the enabled flag and
 * the registered set, so registration, enable, disable and lookups can come from different
 * threads. onConnecting, onDisconnected and reset all reach the onStateChanged hook, and reset
 * runs clearState first so subclasses drop their listeners before the hook runs.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import logging.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class CharacteristicHelper implements Capability {
    private static final Logger2 logger = new Logger2("CharacteristicHelper");

    private final CapabilityState capabilityState;

    private final CharacteristicHost host;

    protected final Handler handler;

    public CharacteristicHelper(CharacteristicHost host) {
        this.capabilityState = new CapabilityState();
        // The no-argument Handler binds to the Looper of the constructing thread, so helpers must
        // be built on a thread that has one, and every posted callback runs there.
        this.handler = new Handler();
        this.host = host;
    }

    public void reset() {
        clearState();
        onStateChanged();
    }

    protected abstract void clearState();

    protected void registerCapability(final CapabilityType capabilityType) {
        synchronized (this.capabilityState) {
            // Duplicate registrations are ignored, so the host hears about each capability type at
            // most once; nothing here ever empties the set, and subclasses cannot reach it.
            if (!this.capabilityState.capabilities.contains(capabilityType)) {
                this.capabilityState.capabilities.add(capabilityType);
                logger.debug("registerCapability", capabilityType.name());
                // The host is notified from a posted task, so the callback runs later on the
                // handler thread and outside this lock.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CharacteristicHelper.this.getHost().notifyCapabilityRegistered(capabilityType);
                    }
                });
            }
        }
    }

    protected CharacteristicHost getHost() {
        return this.host;
    }

    protected void onStateChanged() {
    }

    public void onConnected() {
    }

    public void onConnecting() {
        onStateChanged();
    }

    public void onDisconnected() {
        onStateChanged();
    }

    public void onPacketTypeChanged(Packet.Type type, boolean enabled) {
    }

    public abstract void onPacket(Packet packet);

    public void disable() {
        boolean wasEnabled;

        synchronized (this.capabilityState) {
            // The old value is read under the same lock as the write, so the debug line fires only
            // on a real transition.
            wasEnabled = this.capabilityState.enabled;
            this.capabilityState.enabled = false;
        }

        if (wasEnabled) {
            logger.debug("disable", getClass().getSimpleName());
        }
    }

    public void enable() {
        boolean wasEnabled;

        synchronized (this.capabilityState) {
            wasEnabled = this.capabilityState.enabled;
            this.capabilityState.enabled = true;
        }

        if (!wasEnabled) {
            logger.debug("enable", getClass().getSimpleName());
        }
    }

    public Collection<CapabilityType> getCapabilityTypes() {
        synchronized (this.capabilityState) {
            // The copy is taken under the lock, so callers can iterate it while registrations
            // continue.
            return new ArrayList<CapabilityType>(this.capabilityState.capabilities);
        }
    }

    public Capability getCapability(CapabilityType capabilityType) {
        // The helper itself is the capability for every type it has registered; any other type
        // gives null.
        if (getCapabilityTypes().contains(capabilityType)) {
            return this;
        }
        return null;
    }

    public boolean isEnabled() {
        synchronized (this.capabilityState) {
            return this.capabilityState.enabled;
        }
    }

    private final class CapabilityState {
        boolean enabled;

        final Set<CapabilityType> capabilities;

        private CapabilityState() {
            // Helpers start enabled; ControlPointHelper refuses writes while disabled.
            this.enabled = true;
            this.capabilities = new HashSet();
        }
    }


    public interface CharacteristicHost {
        Capability resolveCapability(CapabilityType capabilityType);

        void notifyCapabilityRegistered(CapabilityType capabilityType);

        boolean isConnected();

        ProductType getProductType();
    }
}
