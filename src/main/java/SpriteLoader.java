/*
 * Loads bitmap and mask resource pairs into a table of frame sets, then builds sprites from those
 * sets on demand. loadAll must fill the table before addSprite reads it. Each sprite is appended
 * to a shared Vector, and its position there is the handle GameObject stores and passes to
 * getSprite. Loading errors are swallowed, leaving a FrameData with null arrays and zero sizes.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Sprite;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

public class SpriteLoader
{
    public Vector sprites;
    /**
     * Indexed by sprite set number, as in addSprite(7); loadAll fills all 14 slots.
     */
    public FrameData[] frames;

    SpriteLoader() {
        sprites = new Vector();
        frames = new FrameData[14];
    }

    public void clear() {
        sprites.removeAllElements();
    }

    public FrameData loadImagePair(int frameIndex, int frameCount) {
        FrameData fd = new FrameData();
        try {
            // The image is resource N.png and its mask is (N + 1).png, so resources come in
            // numbered pairs.
            Image img = com.siemens.mp.ui.Image.createImageWithoutScaling(frameIndex + ".png");
            Image maskImage = com.siemens.mp.ui.Image.createImageWithoutScaling((frameIndex + 1) + ".png");

            int width = img.getWidth();
            int height = img.getHeight();

            if (maskImage.getWidth() != width || maskImage.getHeight() != height)
                throw new IllegalArgumentException();

            // One bit per pixel: a 16 x 32 image needs 64 bytes for the bitmap and 64 for the
            // mask.
            int byteCount = width * height / 8;
            fd.pixels = new byte[byteCount];
            fd.mask = new byte[byteCount];
            fd.width = width;
            fd.height = height;
            fd.frameCount = frameCount;

            new ExtendedImage(img).getPixelBytes(fd.pixels, 0, 0, width, height);
            new ExtendedImage(maskImage).getPixelBytes(fd.mask, 0, 0, width, height);
        } catch(Exception ex) { }

        return fd;
    }

    public FrameData loadRimFrames(int frameIndex, int frameCount) {
        FrameData fd = new FrameData();
        try {
            byte[] header = new byte[3];
            fd.frameCount = frameCount;

            InputStream stream = Connector.openInputStream("resource:" + frameIndex + ".rim");
            stream.read(header);
            // Adding 256 and taking the remainder turns a signed byte into 0..255. Width is one
            // byte and height is two bytes, high byte first, so header bytes 16, 1, 16 give width
            // 16 and height 272.
            fd.width = (header[0] + 256) % 256;
            fd.height = ((header[1] + 256) % 256 << 8) | ((header[2] + 256) % 256);

            int byteCount = fd.width * fd.height / 8;
            fd.pixels = new byte[byteCount];
            stream.read(fd.pixels, 0, byteCount);
            stream.close();

            stream = Connector.openInputStream("resource:" + (frameIndex + 1) + ".rim");
            // The mask file's header is read only to skip it; its bitmap is assumed to be the same
            // size as the image's.
            stream.read(header);
            fd.mask = new byte[byteCount];
            stream.read(fd.mask, 0, byteCount);
            stream.close();
        } catch(Exception ex) { }

        return fd;
    }

    private Sprite createSprite(int index) {
        // Frames are stacked vertically, so each frame's height is the total height divided by
        // frameCount: 272 / 17 gives 16.
        return new Sprite(
            frames[index].pixels, 0,
            frames[index].width,
            frames[index].height / frames[index].frameCount,
            frames[index].mask, 0,
            frames[index].frameCount);
    }

    public int addSprite(int index) {
        sprites.addElement(createSprite(index));
        // The new sprite's index is its handle; it stays valid because removed sprites are nulled
        // in place, and only clear resets the numbering.
        return sprites.size() - 1;
    }

    public Sprite getSprite(int index) {
        return (Sprite)sprites.elementAt(index);
    }

    public void loadAll() {
        // Each call fills one set slot from a resource pair with a frame count; slot 8 uses the
        // .rim format instead of PNG.
        frames[0]  = loadImagePair(10, 8);
        frames[12] = loadImagePair(24, 2);
        frames[1]  = loadImagePair(18, 9);
        frames[2]  = loadImagePair(12, 2);
        frames[4]  = loadImagePair(14, 2);
        frames[3]  = loadImagePair(4, 3);
        frames[7]  = loadImagePair(6, 4);
        frames[5]  = loadImagePair(0, 5);
        frames[10] = loadImagePair(26, 9);
        frames[11] = loadImagePair(28, 9);
        frames[8]  = loadRimFrames(0, 17); // from .rim resources
        frames[9]  = loadImagePair(16, 9);
        frames[6]  = loadImagePair(20, 10);
        frames[13] = loadImagePair(8, 3);
    }
}
