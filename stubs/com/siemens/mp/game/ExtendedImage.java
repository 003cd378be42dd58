/*
 * Stand-in for the Siemens game API's ExtendedImage (not served by any registry), written from
 * the game's calls: a mutable image with one-bit pixel access and a direct copy to the screen.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage {
    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Packs the area's pixels eight to a byte, the first pixel in the high bit; a dark pixel is 1.
     */
    public void getPixelBytes(byte[] pixels, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length / 8 * 8; i++) {
            int c = rgb[i];
            int level = ((c >> 16 & 255) + (c >> 8 & 255) + (c & 255)) / 3;
            if (level < 128) {
                pixels[i / 8] |= (byte) (128 >> i % 8);
            } else {
                pixels[i / 8] &= (byte) ~(128 >> i % 8);
            }
        }
    }

    /**
     * Draws bits packed as getPixelBytes packs them into the area: 1 black, 0 white.
     */
    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        Graphics g = image.getGraphics();
        for (int i = 0; i < width * height; i++) {
            g.setColor((pixels[i / 8] & 128 >> i % 8) != 0 ? 0 : 0xFFFFFF);
            g.fillRect(x + i % width, y + i / width, 1, 1);
        }
    }

    /**
     * Shows the image at once on the phone's screen, outside Canvas.paint: where the emulator keeps
     * a title bar above the canvas, the screen starts below it.
     */
    public void blitToScreen(int x, int y) {
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        if (display instanceof J2SEDeviceDisplay && !display.isFullScreenMode()) {
            Rectangle canvas = ((J2SEDeviceDisplay) display).getDisplayPaintable();
            x += canvas.x;
            y += canvas.y;
        }
        display.getDisplayImage().getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        display.repaint(x, y, image.getWidth(), image.getHeight());
    }
}
