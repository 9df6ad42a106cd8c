/*
 * Loads one sprite definition from a stream and draws its frames from a shared image. read fills,
 * in stream order, the region rectangles, then each frame's placed pieces with optional box bytes,
 * then each animation's (frame, ticks) steps with up to four speed shorts. loadImage binds image
 * from GameCanvas by imageId and must run before paintFrame, which draws nothing while image is
 * null; Level.reset calls it for every sprite. getFrame and getTicks read one animation step.
 * paintFrame places each piece of a frame with per-piece and whole-sprite mirroring, clipped to
 * the band from y 20 to 140.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite over one shared Image: a table of source rectangles, frames built from them, and
 * per-state animations.
 */
public class Sprite {
    /**
     * Points at an image held by GameCanvas, and Level.unload sets this field to null.
     */
    Image image;
    /**
     * Stays -1 until read runs, and -1 matches no case in loadImage.
     */
    int imageId = -1;
    /**
     * Four bytes per region: source x, y, width and height. paintFrame reads them unsigned, so
     * each is 0 to 255.
     */
    byte[] regions;
    byte[] boxes;
    /**
     * Each frame holds four bytes per placed piece: the region index (unsigned), transform flag
     * bits, then signed x and y offsets from the sprite origin.
     */
    byte[][] frames;
    /**
     * Each animation holds one (frame, ticks) byte pair per step.
     */
    byte[][] animations;
    /**
     * Holds the step count of each animation, and its length is the animation count that the range
     * checks use.
     */
    byte[] stepCounts;
    byte[] speedFlags;
    short[] speeds;

    /**
     * Reads the sprite definition in order: image id, regions, frames, then animations. Returns
     * the byte count as summed here.
     */
    public int read(DataInputStream dis) throws Exception {
        int totalRead = 0;

        imageId = dis.readUnsignedShort();
        totalRead += 2;

        int regionCount = dis.readUnsignedShort();
        totalRead += 2;
        regions = new byte[regionCount * 4];
        dis.readFully(regions, 0, regionCount * 4);
        totalRead += regionCount * 4;

        int frameCount = dis.readUnsignedShort();
        totalRead += 2;
        // Eight box bytes per frame; halves whose flag bit is clear stay zero.
        boxes = new byte[frameCount * 8];
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The first byte of each frame record is read and discarded.
            dis.readUnsignedByte();
            int frameFlags = dis.readUnsignedByte();
            int frameRegionCount = dis.readUnsignedByte();
            totalRead += 3;
            frames[i] = new byte[frameRegionCount * 4];
            dis.readFully(frames[i], 0, frameRegionCount * 4);
            totalRead += frameRegionCount * 4;

            // Bit 128 supplies the first 4 box bytes and bit 64 the second 4.
            if ((frameFlags & 128) != 0) {
                dis.readFully(boxes, i * 8, 4);
                totalRead += 4;
            }
            if ((frameFlags & 64) != 0) {
                dis.readFully(boxes, i * 8 + 4, 4);
                totalRead += 4;
            }
        }

        int animCount = dis.readUnsignedShort();
        totalRead += 2;
        stepCounts = new byte[animCount];
        animations = new byte[animCount][];
        speedFlags = new byte[animCount];
        // Four speed shorts per animation; speedCount must not exceed 4, or values land in the next
        // animation's slots.
        speeds = new short[animCount * 4];

        for (int i = 0; i < animCount; i++) {
            int length = dis.readUnsignedByte();
            int stepCount = dis.readUnsignedByte();
            totalRead += 2;
            stepCounts[i] = (byte) stepCount;
            animations[i] = new byte[stepCount * 2];
            dis.readFully(animations[i], 0, stepCount * 2);
            totalRead += stepCount * 2;

            speedFlags[i] = (byte) dis.readUnsignedByte();
            totalRead++;

            // length counts the step bytes, the speed flags byte and the shorts. Example: length 12
            // with 3 steps gives (12 - 1 - 6 - 1) / 2 = 2 shorts.
            int speedCount = (length - 1 - stepCount * 2 - 1) / 2;
            for (int j = 0; j < speedCount; j++) {
                speeds[i * 4 + j] = dis.readShort();
                totalRead += 2;
            }
        }

        return totalRead;
    }

    /**
     * Ids other than RES_SAND..RES_SANDMAN leave image unchanged, and paintFrame draws nothing
     * while it is null.
     */
    boolean loadImage() {
        try {
            switch (imageId) {
                case GameConstants.RES_SAND:
                    image = GameCanvas.sandImage;
                    break;
                case GameConstants.RES_MISC:
                    image = GameCanvas.miscImage;
                    break;
                case GameConstants.RES_PRINCE:
                    image = GameCanvas.princeImage;
                    break;
                case GameConstants.RES_SANDMAN:
                    image = GameCanvas.sandmanImage;
                    break;
            }

            // Returns true whether or not imageId matched a case.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The range is checked against the number of animations, not frames.
     */
    public int validIndex(int anim) {
        if (anim < 0 || anim >= stepCounts.length)
            return -1;
        return anim;
    }

    /**
     * Returns the step's tick count, the second byte of its pair, or -1 when either index is out
     * of range. Steps {5, 3, 6, 2}, for example, give getTicks(a, 1) = 2 and getFrame(a, 1) = 6.
     * The bytes are signed, so stored values above 127 come back negative.
     */
    public int getTicks(int anim, int step) {
        if (anim < 0 || anim >= stepCounts.length)
            return -1;
        if (step < 0 || step >= stepCounts[anim])
            return -1;
        return animations[anim][step * 2 + 1];
    }

    public int getFrame(int anim, int step) {
        if (anim < 0 || anim >= stepCounts.length)
            return -1;
        if (step < 0 || step >= stepCounts[anim])
            return -1;
        return animations[anim][step * 2];
    }

    /**
     * Draws each piece of frame at (screenX, screenY). mirrorH negates the piece's x offset and
     * toggles flag bit 1, so a piece that is already mirrored is drawn unmirrored; mirrorV does
     * the same with the y offset and bit 2.
     */
    public void paintFrame(int screenX, int screenY, boolean mirrorH,
                           boolean mirrorV, int frame) {
        if (image == null)
            return;
        byte[] frameData = frames[frame];
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        for (int i = 0; i < frameData.length; i += 4) {
            // The index is read unsigned and multiplied by 4 to reach the region's four bytes.
            int regionIndex = (frameData[i] & 255) * 4;
            int flags = frameData[i + 1] & 255;
            int srcX = regions[regionIndex] & 255;
            int srcY = regions[regionIndex + 1] & 255;
            int srcWidth = regions[regionIndex + 2] & 255;
            int srcHeight = regions[regionIndex + 3] & 255;
            int drawX;
            if (mirrorH) {
                drawX = screenX - frameData[i + 2];
                flags ^= 1;
            } else
                drawX = screenX + frameData[i + 2];
            int drawY;
            if (mirrorV) {
                drawY = screenY - frameData[i + 3];
                flags ^= 2;
            } else
                drawY = screenY + frameData[i + 3];

            int drawWidth;
            int drawHeight;
            // Bit 4 turns the piece a quarter turn and swaps width and height. The anchor shifts
            // keep the piece on the same side of its offset point. For example, a 16-wide
            // unrotated piece at offset 4 under mirrorH gets drawX = screenX - 4 - 16, so it spans
            // screenX - 20 to screenX - 4, the mirror of screenX + 4 to screenX + 20.
            if ((flags & 4) != 0) {
                drawWidth = srcHeight;
                drawHeight = srcWidth;
                if ((flags & 1) == 0)
                    drawX -= srcHeight;
                if ((flags & 2) != 0)
                    drawY -= srcWidth;
            } else {
                drawWidth = srcWidth;
                drawHeight = srcHeight;
                if ((flags & 1) != 0)
                    drawX -= srcWidth;
                if ((flags & 2) != 0)
                    drawY -= srcHeight;
            }

            // Maps the flag bits to MIDP Sprite transforms. Any value outside 1..7 draws
            // untransformed.
            int transform = 0;
            switch (flags) {
                case 1:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                    break;
                case 2:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 3:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                    break;
                case 4:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                    break;
                case 5:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
                    break;
                case 6:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
                    break;
                case 7:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                    break;
            }
            // Trims the source rectangle to the image, because drawRegion rejects a region that
            // reaches past its source. A trim to zero or below skips the piece.
            if (srcX + srcWidth > imageWidth)
                srcWidth = imageWidth - srcX;
            if (srcY + srcHeight > imageHeight)
                srcHeight = imageHeight - srcY;

            // Only pieces that meet the band from x 0 to 128 and y 20 to 140 are drawn, each
            // clipped to its overlap with that band. The clip stays set after return, and
            // Level.paint resets it.
            if (srcWidth > 0 && srcHeight > 0 &&
                    drawY + drawHeight >= 20 &&
                    drawY < 140 && drawX + drawWidth >= 0 &&
                    drawX < 128) {
                int clipX = Math.max(drawX, 0);
                int clipY = Math.max(drawY, 20);
                int clipWidth = Math.min(128 - clipX, drawWidth);
                int clipHeight = Math.min(140 - clipY, drawHeight);
                GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                GameCanvas.graphics.drawRegion(image, srcX, srcY,
                        srcWidth, srcHeight, transform,
                        drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
