package com.ralrevio.common.display;

/**
 * The buttons of a display: the four corner buttons, the touch screen and the front button.
 */
public enum DisplayButtonPosition {
    NORTH_EAST,
    NORTH_WEST,
    SOUTH_EAST,
    SOUTH_WEST,
    SCREEN,
    FRONT
}
