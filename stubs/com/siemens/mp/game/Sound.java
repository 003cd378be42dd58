/*
 * Stand-in for the Siemens game API's Sound: the phone's speaker, which makes no sound here.
 */
package com.siemens.mp.game;

public class Sound {
    public static void playTone(int frequency, int duration) {
    }
}
