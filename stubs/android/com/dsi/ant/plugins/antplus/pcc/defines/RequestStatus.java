// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus {
    SUCCESS, FAIL_OTHER, FAIL_ALREADY_BUSY_EXTERNAL, FAIL_DEVICE_COMMUNICATION_FAILURE, FAIL_DEVICE_TRANSMISSION_LOST, FAIL_PLUGINS_SERVICE_VERSION, FAIL_NOT_SUPPORTED, UNRECOGNIZED
}
