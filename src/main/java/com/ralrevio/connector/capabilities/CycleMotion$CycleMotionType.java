package com.ralrevio.connector.capabilities;

/**
 * Indoor or outdoor cycling motion.
 */
public enum CycleMotion$CycleMotionType {
	INDOOR,

	OUTDOOR
}
