/**
 * Two equal-sized bitmaps plus frame layout; height spans all frames stacked together.
 */
class FrameData
{
    public byte[] pixels;
    public byte[] nextPixels;
    public int width;
    public int height;
    public int frameCount;
}
