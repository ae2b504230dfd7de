/*
 * Carries the WIN4POS_SET screen to KeyboardVisibilityListener, which casts back to reach it.
 */
package com.briberel.win4pos;

public final class SetKeyboardCallback implements WIN4POS_SET.MarkerInterface {
    public final WIN4POS_SET setScreen;

    public SetKeyboardCallback(WIN4POS_SET set) {
        this.setScreen = set;
    }
}
