/*
 * Stand-in for the Siemens game API's TiledBackground, part of the phone's renderer: it keeps the
 * map position on show; drawing is left to the phone.
 */
package com.siemens.mp.game;

public class TiledBackground extends GraphicObject {
    protected int x;
    protected int y;

    public TiledBackground(byte[] tiles, byte[] mask, byte[] map, int width, int height) {
    }

    public void setPositionInMap(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
