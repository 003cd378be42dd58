/*
 * Stand-in for the Siemens game API's Sprite, part of the phone's renderer: it keeps its frame
 * and position; drawing is left to the phone.
 */
package com.siemens.mp.game;

public class Sprite extends GraphicObject {
    protected int frame;
    protected int x;
    protected int y;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frameCount) {
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
