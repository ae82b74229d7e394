/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. stop() is the one member the
 * game calls, and the game never creates a Sound, so nothing plays.
 */
package com.nokia.mid.sound;

public class Sound {
    public void stop() {
    }
}
