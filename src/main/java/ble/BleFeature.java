package ble;

/**
 * A feature characteristic read from a BLE sensor (what the sensor says it supports). The logger's
 * sensor record keeps the one it was given and narrows its properties by it.
 */
public abstract class BleFeature {
}
