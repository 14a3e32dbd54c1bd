package com.dsi.ant.channel;

/**
 * The feature chosen is unsupported on the system that is being run on.
 */
public class UnsupportedFeatureException extends Exception {

}
