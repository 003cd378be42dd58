/*
 * Stand-in for the Siemens game API's Sprite, part of the phone's renderer: it keeps its bitmap,
 * frame and position; drawing is left to the phone.
 */
package com.siemens.mp.game;

public class Sprite extends GraphicObject {
    protected final byte[] pixels;
    protected final byte[] mask;
    protected final int width;
    protected final int height;
    protected final int frameCount;
    protected int frame;
    protected int x;
    protected int y;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frameCount) {
        this.pixels = pixels;
        this.mask = mask;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
