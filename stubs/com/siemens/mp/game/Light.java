/*
 * Stand-in for the Siemens game API's Light: the phone's backlight, which lights nothing here.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
