/*
 * Base class for a connected device. It holds the context, connection parameters and listener
 * given at construction, plus a registry of characteristic helpers keyed by each helper's concrete
 * class. Subclasses add helpers with registerHelper and push incoming packets through
 * dispatchPacket, which gives each packet to every registered helper. Capability queries ask the
 * helpers in turn. The registry is a ConcurrentHashMap, so iterating it during dispatch does not
 * throw ConcurrentModificationException if a helper is registered at the same moment.
 */
package devices.factory;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import logging.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractDevice {

    private final Context                        context;
    private final ConnectionParams               connectionParams;
    private final Logger2                        logger;
    /**
     * Keyed by the helper's runtime class, not by an interface or base type, so two helpers of the
     * same class cannot coexist while helpers of different subclasses can.
     */
    protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = new ConcurrentHashMap<>();
    private final DeviceListener                 listener;



    protected AbstractDevice(Context context, ConnectionParams connectionParams,
                             DeviceListener listener) {
        // Only the connection parameters are checked for null, because the logger tag below and
        // getName and getProductType all read them; the context and listener are stored as given.
        if (connectionParams == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        this.connectionParams = connectionParams;
        this.listener = listener;
        logger = new Logger2("GenericDevice " + connectionParams.getDeviceName());
    }

    /**
     * Returns the first non-null capability any helper reports for the type, or null if none does
     * or no helper is registered. ConcurrentHashMap iteration order is unspecified, so if two
     * helpers report the same type, which one is returned is not fixed.
     */
    public Capability getCapability(Capability.CapabilityType type) {

        for (CharacteristicHelper helper : helpers.values()) {
            Capability c = helper.getCapability(type);
            if (c != null) {
                return c;
            }
        }

        return null;
    }

    /**
     * Every registered helper receives every packet, whether or not the packet concerns it; an
     * exception thrown by one helper stops delivery to the helpers after it.
     */
    protected void dispatchPacket(Packet packet) {
        for (CharacteristicHelper helper : helpers.values()) {
            helper.onPacket(packet);
        }
    }

    protected void registerHelper(CharacteristicHelper helper) {

        // Only one helper per concrete helper class may be registered
        CharacteristicHelper previous = helpers.putIfAbsent(helper.getClass(), helper);

        // putIfAbsent checks and inserts in one atomic step, so on a duplicate the first helper
        // stays registered and the new one is rejected with an AssertionError.
        if (previous != null) {
            throw new AssertionError(
                    "Helper already registered for type " + helper.getClass().getSimpleName());
        }

        logger.log("registerHelper", helper.getClass().getSimpleName());
    }

    public abstract void close();

    protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> getHelpers() {
        // Returns a copy, so callers can iterate or change it without affecting the registry.
        return new HashMap<>(helpers);
    }

    public CharacteristicHelper getHelper(Class<? extends CharacteristicHelper> helperClass) {
        // Lookup needs the exact concrete class used at registration; asking with a superclass
        // returns null, and a null key makes ConcurrentHashMap throw NullPointerException.
        return helpers.get(helperClass);
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    @Deprecated public abstract boolean isConnected();

    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();

    public Context getContext() {
        return context;
    }

    public String getName() {
        return getConnectionParams().getDeviceName();
    }

    public DeviceListener getListener() {
        return listener;
    }

    /**
     * Final, so every subclass reports the product type read straight from its connection
     * parameters.
     */
    public final ProductType getProductType() {
        return getConnectionParams().getProductType();
    }

    /**
     * Callbacks a device uses to report its lifecycle and data to its owner; the factories pass
     * the caller's listener into each device they build.
     */
    public interface DeviceListener {

        void onConnected(AbstractDevice abstractDevice);

        void onReady(AbstractDevice abstractDevice);

        void onDisconnected(AbstractDevice abstractDevice);

        void onError(AbstractDevice abstractDevice, HardwareConnectorEnums.SensorConnectionError error);

        void onStateChanged(AbstractDevice abstractDevice);

        void onCapabilityDetected(AbstractDevice abstractDevice,
                                  Capability.CapabilityType capabilityType);

        void onInfoUpdated(AbstractDevice abstractDevice, String key, String value);
    }

}
