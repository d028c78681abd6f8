import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frames and actions of one actor type, read from /s{type}.bin. A frame is one image slot
 * (an index into the actor's tileIds, -1 for none) drawn at an offset from the actor's feet, with
 * a body box and an attack box. An action is a list of (frame, ticks) sub-frames plus the 5 motion
 * bytes that Actor reads from actionData.
 */
public final class SpriteDef
{
    public int flags;
    public short[] imageIds;
    public byte[] actionData;
    private byte[] frameSlots;
    private short[] frameOffsets; // dx, dy per frame
    private short[] boxes;        // body l, t, r, b, then attack l, t, r, b per frame
    private byte[][] sequences;   // per action: frame, ticks, frame, ticks...

    /**
     * Layout: flags int; image count byte, then shorts; frame count short; per frame a slot byte,
     * dx and dy shorts and 8 box shorts; action count byte; per action 5 motion bytes, a sub-frame
     * count byte and its pairs. Counts read with readByte are signed, so at most 127.
     */
    public SpriteDef(DataInputStream in) throws Exception {
        flags = in.readInt();
        imageIds = new short[in.readByte()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = in.readShort();
        }
        int frames = in.readShort();
        frameSlots = new byte[frames];
        frameOffsets = new short[frames * 2];
        boxes = new short[frames * 8];
        for (int f = 0; f < frames; f++) {
            frameSlots[f] = in.readByte();
            frameOffsets[f * 2] = in.readShort();
            frameOffsets[f * 2 + 1] = in.readShort();
            for (int i = 0; i < 8; i++) {
                boxes[f * 8 + i] = in.readShort();
            }
        }
        int actions = in.readByte();
        actionData = new byte[actions * 5];
        sequences = new byte[actions][];
        for (int a = 0; a < actions; a++) {
            in.readFully(actionData, a * 5, 5);
            sequences[a] = new byte[in.readByte() * 2];
            in.readFully(sequences[a]);
        }
    }

    public int firstFrame(int action, int subFrame) {
        // The frame index is unsigned, 0 to 255.
        return sequences[action][subFrame * 2] & 0xFF;
    }

    /**
     * Steps frameState by one tick. Returns true once the last sub-frame has run its ticks: a
     * looping action then starts over, any other stays on its last sub-frame and keeps returning
     * true.
     */
    public boolean advance(int[] frameState, boolean loop) {
        // frameState holds [0] the frame, [1] the action, [2] the sub-frame and [3] the ticks
        // spent on it.
        byte[] seq = sequences[frameState[1]];
        // Tick counts are signed bytes. A sub-frame with 3 ticks shows for three calls, and one
        // with 1 or fewer moves on at the next call.
        if (frameState[3] + 1 < seq[frameState[2] * 2 + 1]) {
            frameState[3]++;
            return false;
        }
        if (frameState[2] + 1 < seq.length / 2) {
            frameState[2]++;
            frameState[3] = 0;
            frameState[0] = seq[frameState[2] * 2] & 0xFF;
            return false;
        }
        if (loop) {
            frameState[2] = 0;
            frameState[3] = 0;
            frameState[0] = seq[0] & 0xFF;
        }
        return true;
    }

    /**
     * Draws the frame's image with its feet at (x, y), mirrored when flip.
     */
    public void draw(Graphics g, Actor actor, int x, int y, int frame, boolean flip, boolean b2) {
        if (frameSlots[frame] < 0) {
            return;
        }
        // The slot picks from the actor's tileIds, which index the world's images.
        Image image = Actor.world.images[actor.tileIds[frameSlots[frame]]];
        int dx = frameOffsets[frame * 2];
        int dy = frameOffsets[frame * 2 + 1];
        if (flip) {
            // Mirroring negates dx and subtracts the width, so the image mirrors around the feet.
            // With dx 4 and width 20 at x 100, it covers 76 to 96 instead of 104 to 124.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR,
                    x - dx - image.getWidth(), y + dy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int bodyBox(int frame, int i, boolean flip) {
        return box(frame * 8, i, flip);
    }

    public int attackBox(int frame, int i, boolean flip) {
        return box(frame * 8 + 4, i, flip);
    }

    // Mirroring swaps the x edges and negates them.
    private int box(int base, int i, boolean flip) {
        if (flip && (i & 1) == 0) {
            // The left edge becomes minus the right edge and the right becomes minus the left: l
            // -5, r 10 turns into l -10, r 5. The y edges are unchanged.
            return -boxes[base + 2 - i];
        }
        return boxes[base + i];
    }
}
