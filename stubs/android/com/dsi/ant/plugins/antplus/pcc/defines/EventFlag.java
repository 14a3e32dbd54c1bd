// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served): the ANT radio
// and its plugin service are not here, so no device is ever reached.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag { WAS_BUFFERED, UNRECOGNIZED }
