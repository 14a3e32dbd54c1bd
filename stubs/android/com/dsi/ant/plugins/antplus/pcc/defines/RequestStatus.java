// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served): the ANT radio
// and its plugin service are not here, so no device is ever reached.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus { SUCCESS, FAIL_OTHER, FAIL_DEVICE_COMMUNICATION_FAILURE, FAIL_DEVICE_TRANSMISSION_LOST, FAIL_PLUGINS_SERVICE_VERSION, UNRECOGNIZED }
