/*
 * A single callback with no arguments and no failure path.
 */
package com.garbevia.bestring.listeners;

/**
 * Called once the back end has unlocked a cloud tab.
 */
public interface CloudTabUnlockListener
{
    void onTabUnlocked();
}
