/*
 * Stand-in for the Siemens game API's Melody: the phone's speaker, which makes no sound here.
 */
package com.siemens.mp.game;

public class Melody {
    public static void stop() {
    }

    public void play() {
    }
}
