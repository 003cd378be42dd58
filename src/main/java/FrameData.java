/**
 * A bitmap and its equal-sized mask plus frame layout; height spans all frames stacked together.
 */
class FrameData
{
    public byte[] pixels;
    public byte[] mask;
    public int width;
    public int height;
    public int frameCount;
}
