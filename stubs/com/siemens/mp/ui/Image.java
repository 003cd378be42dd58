/*
 * Stand-in for the Siemens UI API's Image: loads a resource image as it is, handing on to MIDP.
 */
package com.siemens.mp.ui;

import java.io.IOException;

public class Image {
    public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
        return javax.microedition.lcdui.Image.createImage(name);
    }
}
