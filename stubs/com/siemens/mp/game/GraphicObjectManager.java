/*
 * Stand-in for the Siemens game API's GraphicObjectManager, the phone's renderer: it keeps the
 * objects, and paint() fills the image white, as the blank placeholder art would draw it.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GraphicObjectManager {
    protected final Vector objects = new Vector();

    public void addObject(GraphicObject object) {
        objects.addElement(object);
    }

    public void deleteObject(GraphicObject object) {
        objects.removeElement(object);
    }

    public void paint(ExtendedImage image, int x, int y) {
        Graphics g = image.getImage().getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, image.getImage().getWidth(), image.getImage().getHeight());
    }
}
