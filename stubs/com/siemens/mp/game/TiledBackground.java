/*
 * Stand-in for the Siemens game API's TiledBackground, part of the phone's renderer: it keeps its
 * tiles, map and the map position on show; drawing is left to the phone.
 */
package com.siemens.mp.game;

public class TiledBackground extends GraphicObject {
    protected final byte[] tiles;
    protected final byte[] mask;
    protected final byte[] map;
    protected final int width;
    protected final int height;
    protected int x;
    protected int y;

    public TiledBackground(byte[] tiles, byte[] mask, byte[] map, int width, int height) {
        this.tiles = tiles;
        this.mask = mask;
        this.map = map;
        this.width = width;
        this.height = height;
    }

    public void setPositionInMap(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
