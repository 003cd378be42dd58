/*
 * Stand-in for the Siemens game API's GraphicObject, part of the phone's renderer: it only keeps
 * whether the object is shown.
 */
package com.siemens.mp.game;

public class GraphicObject {
    protected boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
