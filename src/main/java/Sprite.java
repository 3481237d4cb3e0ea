import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: palettes, frames and animations, read from the project's own sheet format that
 * src/build/ResourceGenerator.java writes:
 * byte palette count P, byte colour count C, P * C little-endian ARGB ints (alpha 0 is
 * transparent); little-endian short frame count F, then per frame width, height, signed x and y
 * offset from the anchor, advance (one byte each) and width * height palette indices; byte
 * animation count, then per animation a byte frame count n and n pairs of frame and duration in
 * ticks.
 */
public final class Sprite
{

    /**
     * Reads a sheet from data at offset. frameData keeps pointing into data until finishLoad
     * copies the pixels out.
     */
    public final void load(byte data[], int offset)
    {
        int paletteCount = data[offset++] & 0xff;
        int colourCount = data[offset++] & 0xff;
        palettes = new int[paletteCount][colourCount];
        for(int i = 0; i < paletteCount; i++)
            for(int j = 0; j < colourCount; j++, offset += 4)
                palettes[i][j] = GameCanvas.readInt(data, offset);

        frameCount = GameCanvas.readShort(data, offset);
        offset += 2;
        frameTable = new int[frameCount * 2];
        glyphTable = new int[frameCount * 4];
        for(int k = 0; k < frameCount; k++)
        {
            frameTable[k * 2] = data[offset++] & 0xff;
            frameTable[k * 2 + 1] = data[offset++] & 0xff;
            glyphTable[k * 4] = data[offset++];
            glyphTable[k * 4 + 1] = data[offset++];
            glyphTable[k * 4 + 2] = data[offset++] & 0xff;
            glyphTable[k * 4 + 3] = offset;
            offset += frameTable[k * 2] * frameTable[k * 2 + 1];
        }

        frameData = data;
        animations = new int[data[offset++] & 0xff][];
        for(int l = 0; l < animations.length; l++)
        {
            animations[l] = new int[(data[offset++] & 0xff) * 2];
            for(int i1 = 0; i1 < animations[l].length; i1++)
                animations[l][i1] = data[offset++] & 0xff;

        }

        images = new Image[paletteCount][frameCount];
    }

    /**
     * Copies the frames' pixels out of the pack's bytes, so that the caller can drop them.
     */
    public final void finishLoad()
    {
        if(frameCount == 0)
            return;
        int start = glyphTable[3];
        int end = glyphTable[frameCount * 4 - 1] + frameTable[frameCount * 2 - 2] * frameTable[frameCount * 2 - 1];
        byte pixels[] = new byte[end - start];
        System.arraycopy(frameData, start, pixels, 0, end - start);
        for(int i = 0; i < frameCount; i++)
            glyphTable[i * 4 + 3] -= start;

        frameData = pixels;
    }

    /**
     * Drops the sheet's frame images and returns them to the pool of its load mode.
     */
    public final void release()
    {
        poolUsed[loadMode] -= cached;
        cached = 0;
        images = null;
        frameData = null;
        palettes = null;
    }

    /**
     * Sets how many prepared frame images the sheets of load mode mode may keep (1 global sheets,
     * 2 level sheets); mode 0 sheets keep all.
     */
    public static void setPoolSize(int mode, int size)
    {
        poolSize[mode] = size;
    }

    /**
     * Builds and keeps the images of frame in palettes firstPalette to lastPalette (-1: the first
     * and the last), so that the frame still paints once the raw arrays are dropped. No flag is
     * defined yet; callers pass 0.
     */
    public final void initFrame(int frame, int flags, int firstPalette, int lastPalette)
    {
        if(firstPalette < 0)
            firstPalette = 0;
        if(lastPalette < 0)
            lastPalette = images.length - 1;
        for(int i = firstPalette; i <= lastPalette; i++)
            if(images[i][frame] == null)
            {
                images[i][frame] = buildImage(frame, i);
                cached++;
                poolUsed[loadMode]++;
            }

    }

    /**
     * The image of frame in paletteIndex, kept while the pool of the sheet's load mode has room;
     * null for an empty frame.
     */
    public final Image frameImage(int frame)
    {
        Image image = images[paletteIndex][frame];
        if(image != null)
            return image;
        image = buildImage(frame, paletteIndex);
        if(poolUsed[loadMode] < poolSize[loadMode])
        {
            images[paletteIndex][frame] = image;
            cached++;
            poolUsed[loadMode]++;
        }
        return image;
    }

    private Image buildImage(int frame, int palette)
    {
        int w = frameTable[frame * 2];
        int h = frameTable[frame * 2 + 1];
        if(w == 0 || h == 0)
            return null;
        int argb[] = new int[w * h];
        int offset = glyphTable[frame * 4 + 3];
        for(int i = 0; i < argb.length; i++)
            argb[i] = palettes[palette][frameData[offset + i] & 0xff];

        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Paints frame with its anchor at x + dx, y + dy; flags bit 0 mirrors it around the anchor.
     * With forceDraw the target is the 144 x 168 ring buffer of the map, so map pixels wrap into
     * it as the tiles do.
     */
    public final void paint(Graphics g, int frame, int x, int y, int flags, int dx, int dy)
    {
        if(frame < 0 || frame >= frameCount)
            return;
        Image image = frameImage(frame);
        if(image == null)
            return;
        int w = frameTable[frame * 2];
        int h = frameTable[frame * 2 + 1];
        int transform = normalFlip;
        if((flags & 1) != 0)
        {
            transform = mirrorFlip;
            x = x - glyphTable[frame * 4] - w + dx;
        } else
        {
            x = x + glyphTable[frame * 4] + dx;
        }
        y = y + glyphTable[frame * 4 + 1] + dy;
        if(!forceDraw)
        {
            g.drawRegion(image, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        x = (x % 144 + 144) % 144;
        y = (y % 168 + 168) % 168;
        g.drawRegion(image, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(image, 0, 0, w, h, transform, x - 144, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(image, 0, 0, w, h, transform, x, y - 168, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(image, 0, 0, w, h, transform, x - 144, y - 168, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the frame-th frame of animation anim, as paint does.
     */
    public final void paintAnim(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy)
    {
        if(anim < 0 || anim >= animations.length || frame < 0 || frame * 2 >= animations[anim].length)
            return;
        paint(g, animations[anim][frame * 2], x, y, flags, dx, dy);
    }

    public int frameCount;
    /**
     * Per frame: width, height.
     */
    public int frameTable[];
    /**
     * Per frame: x offset, y offset, advance, offset of its pixels in frameData.
     */
    public int glyphTable[];
    /**
     * Palette indices of every frame.
     */
    public byte frameData[];
    /**
     * The palettes, ARGB.
     */
    public int palettes[][];
    /**
     * Per animation: frame, duration, frame, duration...
     */
    public int animations[][];
    public int paletteIndex;
    public int loadMode;
    public boolean forceDraw;
    private Image images[][];
    private int cached;
    public static final int normalFlip = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    public static final int mirrorFlip = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
    private static int poolSize[] = {
        0x7fffffff, 0, 0
    };
    private static int poolUsed[] = new int[3];
}
