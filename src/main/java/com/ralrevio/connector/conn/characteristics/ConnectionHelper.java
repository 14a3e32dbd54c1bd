/*
 * Tracks the connection lifecycle as one state value and fans changes out to listeners. Each host
 * connection event calls its override, which runs the base class first and then sets CONNECTED,
 * CONNECTING or DISCONNECTED; reset ends in DISCONNECTING. Changes are detected under a lock on
 * the state holder and delivered by a task posted to the shared handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Connection.State;
import com.ralrevio.connector.packets.Packet;

import app.wahoo.listeners.ConnectionStateListener;

import logging.Logger2;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionHelper extends CharacteristicHelper implements com.ralrevio.connector.capabilities.Connection {

    private static final Logger2 logger = new Logger2("Conn_Helper");

    private final CopyOnWriteArrayList<ConnectionStateListener> connectionListeners;

    private final ConnectionStateHolder stateHolder;

    private static class ConnectionStateHolder {
        State connectionState;
        
        long stateTimestamp;

        private ConnectionStateHolder() {
            // A new helper reports CONNECTING before any event arrives.
            this.connectionState = State.CONNECTING;
            this.stateTimestamp = System.currentTimeMillis();
        }
    }

    public ConnectionHelper(CharacteristicHost host) {
        super(host);
        this.connectionListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
        this.stateHolder = new ConnectionStateHolder();
        // The Connection capability is registered at construction, so it needs no packet to
        // appear.
        registerCapability(Capability.CapabilityType.Connection);
    }

    private void setConnectionState(State newState) {
        synchronized (this.stateHolder) {
            State oldState = this.stateHolder.connectionState;
            this.stateHolder.connectionState = newState;
            // The timestamp is refreshed even when the state repeats, but listeners hear only real
            // changes.
            this.stateHolder.stateTimestamp = System.currentTimeMillis();
            if (newState != oldState) {
                notifyStateChanged(newState, oldState);
            }
        }
    }

    private void notifyStateChanged(final State newState, final State oldState) {
        logger.debug("notifyStateChanged", newState, oldState);
        // With no listeners, nothing is posted to the handler.
        if (this.connectionListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The copy-on-write list gives the iterator a snapshot, so listeners added or
                // removed during the callbacks do not disturb this loop.
                Iterator iterator = ConnectionHelper.this.connectionListeners.iterator();
                while (iterator.hasNext()) {
                    ConnectionStateListener _listener = (ConnectionStateListener) iterator.next();
                    _listener.onConnectionStateChanged(newState, oldState);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        super.onConnected();
        setConnectionState(State.CONNECTED);
    }

    @Override
    public void onConnecting() {
        super.onConnecting();
        setConnectionState(State.CONNECTING);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        setConnectionState(State.DISCONNECTED);
    }

    @Override
    public void reset() {
        // super.reset runs clearState, which empties the listener list, so the DISCONNECTING
        // change that follows is logged but reaches no listener.
        super.reset();
        setConnectionState(State.DISCONNECTING);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    protected void clearState() {
        this.connectionListeners.clear();
    }

    @Override
    public void addListener(app.wahoo.listeners.ConnectionStateListener listener) {
        connectionListeners.add(listener);
    }

    @Override
    public void removeListener(app.wahoo.listeners.ConnectionStateListener listener) {
        connectionListeners.remove(listener);
    }
}
