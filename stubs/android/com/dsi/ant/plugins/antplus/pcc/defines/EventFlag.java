// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
    WAS_BUFFERED, UNRECOGNIZED
}
