package app.wahoo.listeners;

/**
 * A trainer's device-info read-back (ReadDeviceInfoResponse).
 */
public interface DeviceInfoResult {
}
