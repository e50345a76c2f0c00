/*
 * Checks SpriteSet's decoding and drawing against hand-built byte streams. Data appends one- and
 * two-byte values; the fixtures load them, and the tests compare decoded arrays, query results and
 * the calls RecordingGraphics records. oneByteSprite serves the decoding and drawing tests, and
 * sequenceSprite serves the per-sequence queries. The two-byte test builds its own stream and
 * loads it with a second argument of 1. Drawing tests set buffer, imageIndex and tableIndex on the
 * sprite directly before they draw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteSetTest {

    /** Appends values one byte each (b) or two bytes each, high byte first (s). */
    static final class Data {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * write keeps only the low 8 bits of each value, so -1 and 255 append the same byte.
         */
        Data b(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        /**
         * The high byte goes first, and each write is cut to 8 bits, so s(-1000) appends the same
         * two bytes as s(0xFC18).
         */
        Data s(int... values) {
            for (int v : values) {
                out.write(v >> 8);
                out.write(v);
            }
            return this;
        }
    }

    /**
     * One-byte widths with frame sizes, cell and entry flags and offsets (0x80 | 0x40 | 0x20).
     * Parts: 0 the 1x1 marker, 1 partly left of the image, 2 inside it, 3 right of it. Frame 0
     * (40x30, anchor 4,6): marker at 10,8; part 2 flipped; part 1 flipped vertically; frame 1
     * nested; part 3. Frame 1 (20x10, anchor -2,0): part 2. Frame table row 1 swaps parts 1 and 2.
     */
    static SpriteSet oneByteSprite() {
        Data d = new Data().s(0x00E0).b(4)
                .b(0, 0xFD, 20, 100).b(0, 2, 4, 0).b(1, 10, 8, 5).b(1, 6, 8, 5)
                .b(2).b(40, 20).b(30, 10).b(4, 0xFE).b(6, 0).b(5, 1)
                .b(0, 1, 2, 4, 0, 0)
                .s(0, 2, 1, 1, 3, 2)
                .b(10, 5, 0xFB, 12, 0, 1).b(8, 2, 3, 0, 0, 1)
                .b(2).b(3, 1).b(0, 1, 0, 1).b(5, 255, 7, 0)
                .b(2, 5, 9, 0xFF).b(0xFF, 0xFD, 0, 4).b(0, 1, 2, 3)
                .b(1).b(0, 2, 1, 3);
        SpriteSet sprite = new SpriteSet();
        sprite.load(d.out.toByteArray(), 0);
        return sprite;
    }

    /**
     * select is not called here, so the buffer's width, height and imageIndex stay 0.
     */
    static ImageBuffer buffer(int mode, Image... images) {
        ImageBuffer buffer = new ImageBuffer();
        buffer.images = images;
        buffer.mode = mode;
        return buffer;
    }

    @Test
    public void decodesOneByteFields() {
        SpriteSet sprite = oneByteSprite();
        assertArrayEquals(new short[] {1, 10, 8, 5}, sprite.partWidth);
        assertArrayEquals(new short[] {1, 6, 8, 5}, sprite.partHeight);
        assertEquals(2, sprite.frameCount);
        assertArrayEquals(new short[] {40, 20}, sprite.frameWidths);
        assertArrayEquals(new short[] {30, 10}, sprite.frameHeights);
        assertEquals(-2, sprite.anchorX(1));
        assertEquals(6, sprite.anchorY(0));
        // The fourth index is the nested frame 1 named in the fixture comment, while the third is
        // part 1, so indices here mix parts and frames.
        assertArrayEquals(new short[] {0, 2, 1, 1, 3}, sprite.cellIndices[0]);
        assertEquals(-5, sprite.getCellX(0, 2));
        assertEquals(1, sprite.getCellY(1, 0));
        // The marker sits at 10,8 in a frame anchored at 4,6, giving 10 - 4 = 6 and 8 - 6 = 2.
        // Frame 1 has no marker cell, so its row is null.
        assertArrayEquals(new short[] {6}, sprite.markerX[0]);
        assertArrayEquals(new short[] {2}, sprite.markerY[0]);
        assertNull(sprite.markerX[1]);
        assertArrayEquals(new short[] {0, 1, 0}, sprite.sequenceFrames[0]);
        // The middle duration loads as 0, which DataUtil.refresh treats as moving on at the next
        // tick.
        assertArrayEquals(new short[] {5, 0, 7}, sprite.sequenceDurations[0]);
        // Stored running totals become per-entry steps: 2, 5, 9 give 2, 5 - 2 = 3 and 9 - 5 = 4.
        // The dy totals -1, -3, 0 give -1, -2 and 3.
        assertArrayEquals(new short[] {2, 3, 4}, sprite.sequenceDx[0]);
        assertArrayEquals(new short[] {-1, -2, 3}, sprite.sequenceDy[0]);
        assertArrayEquals(new short[] {4}, sprite.sequenceDy[1]);
        assertArrayEquals(new byte[] {3}, sprite.sequenceFlags[1]);
    }

    @Test
    public void decodesTwoByteFieldsAndDrawsThemClamped() {
        Data d = new Data().b(9).s(0xFFEF).s(1).s(300).s(0xFFFE).s(200).s(150)
                .s(1).s(400).s(258).s(300).s(0xFFFB).b(1).b(0).s(0).s(1000).s(-1000)
                .b(1).b(2).s(0, 0).b(255, 3).s(100, 400).s(-100, -150).b(1, 0)
                .b(1).s(0);
        SpriteSet sprite = new SpriteSet();
        sprite.load(d.out.toByteArray(), 1);
        // Values such as 258 in frameHeights do not fit one byte, so this stream holds several
        // fields as two bytes each.
        assertArrayEquals(new short[] {200}, sprite.partWidth);
        assertArrayEquals(new short[] {258}, sprite.frameHeights);
        assertEquals(-5, sprite.anchorY(0));
        assertEquals(1000, sprite.getCellX(0, 0));
        assertEquals(-1000, sprite.getCellY(0, 0));
        assertNull(sprite.markerX[0]);
        assertArrayEquals(new short[] {0, 3}, sprite.sequenceDurations[0]);
        // Running totals turn into steps here too: 100, 400 give 100 and 300, and -100, -150 give
        // -100 and -50.
        assertArrayEquals(new short[] {100, 300}, sprite.sequenceDx[0]);
        assertArrayEquals(new short[] {-100, -50}, sprite.sequenceDy[0]);
        assertArrayEquals(new byte[] {1, 0}, sprite.sequenceFlags[0]);

        sprite.buffer = buffer(32, RecordingGraphics.image(400, 400));
        sprite.tableIndex = 1;
        RecordingGraphics g = new RecordingGraphics();
        sprite.drawSequenceEntry(g, 0, 1, 0, 0, 0);
        // The expected width of 100 is the 200-wide part cut off at the 400-pixel edge of the
        // image, counting from column 300.
        assertEquals(Arrays.asList("region 300,0,100,148 t0 at 700,-995"), g.calls);
    }

    @Test
    public void drawsCellsLastToFirstWithFlipsLiftAndFrameTableInMode32() {
        SpriteSet sprite = oneByteSprite();
        Image image = RecordingGraphics.image(64, 64);
        sprite.buffer = buffer(32, RecordingGraphics.image(4, 4), image);
        sprite.imageIndex = 1;
        RecordingGraphics g = new RecordingGraphics();
        // Five cells give three calls. The 8x8 region appears twice because part 2 is drawn once
        // directly and once through nested frame 1.
        sprite.drawSequenceEntry(g, 0, 0, 100, 50, 0);
        assertEquals(Arrays.asList(
                "region 20,4,8,8 t0 at 111,45",
                "region 0,2,7,6 t1 at 91,47",
                "region 20,4,8,8 t2 at 101,46"), g.calls);
        // imageIndex 1 selects the second image, not the 4x4 one at index 0.
        assertSame(image, g.images.get(0));

        // Entry 2's flags (bit 2) XOR the transform (bit 1): mirrored and lifted by 15.
        g.calls.clear();
        sprite.drawSequenceEntry(g, 0, 2, 100, 50, 1);
        assertEquals(Arrays.asList(
                "region 20,4,8,8 t3 at 81,25",
                "region 0,2,7,6 t2 at 99,32",
                "region 20,4,8,8 t1 at 91,31"), g.calls);

        g.calls.clear();
        sprite.tableIndex = 1;
        // Frame 1's only cell is part 2, and table row 1 swaps parts 1 and 2, so part 1's region
        // 0,2,7,6 is drawn.
        sprite.drawFrame(g, 1, 0, 0, 0);
        assertEquals(Arrays.asList("region 0,2,7,6 t0 at 3,1"), g.calls);
    }

    @Test
    public void otherModesClipAndDrawOnlyUnflippedParts() {
        SpriteSet sprite = oneByteSprite();
        sprite.buffer = buffer(0, RecordingGraphics.image(64, 64));
        RecordingGraphics g = new RecordingGraphics();
        sprite.drawFrame(g, 0, 100, 50, 0);
        assertEquals(Arrays.asList(
                "clip 111,45,8,8", "image at 91,41",
                "clip 91,47,7,6", "image at 91,45",
                "clip 101,46,8,8"), g.calls);
    }

    /**
     * 77 sequences over three frames (widths 10, -12, 12; markers at x 6 and -1 in frame 0, none
     * in frame 1): sequence 0 shows frames 1, 0 for 255 (read as 0) and 4 ticks; sequence 14 moves
     * by cumulative 2, 5, 9 and -1, -3, -4; sequence 76 shows the frames given.
     */
    static SpriteSet sequenceSprite(int... frames76) {
        Data d = new Data().s(0x00A0).b(1, 0, 0, 1, 1)
                .b(3).b(10, 0xF4, 12).b(7, 8, 9).b(4, 4, 4).b(0, 0, 0).b(2, 0, 1)
                .s(0, 0, 0).b(10, 3, 0xF6).b(0, 0, 0).b(77);
        for (int i = 0; i < 77; i++) {
            // Entry counts, one byte per sequence: two for sequence 0, three for 14, one per given
            // frame for 76, and none for the rest.
            d.b(i == 0 ? 2 : i == 14 ? 3 : i == 76 ? frames76.length : 0);
        }
        d.b(1, 0).b(0, 0, 0).b(frames76);
        // Durations in sequence order: 255 and 4 for sequence 0, three 1s for sequence 14, then a
        // 1 for each frame of sequence 76.
        d.b(255, 4).b(1, 1, 1);
        for (int i = 0; i < frames76.length; i++) {
            d.b(1);
        }
        // Running dx totals for sequence 0, then sequence 14, then zero bytes for sequence 76. The
        // next line gives dy in the same layout.
        d.b(0, 0).b(2, 5, 9).b(new int[frames76.length]);
        d.b(0, 0).b(0xFF, 0xFD, 0xFC).b(new int[frames76.length]);
        SpriteSet sprite = new SpriteSet();
        sprite.load(d.b(0).out.toByteArray(), 0);
        return sprite;
    }

    @Test
    public void answersSequenceQueriesForTheSequenceAsked() {
        SpriteSet sprite = sequenceSprite();
        assertEquals(2, sprite.getSequenceLength(0));
        assertEquals(3, sprite.getSequenceLength(14));
        // Sequence 0's durations load as 0 and 4.
        assertEquals(4, sprite.getSequenceDuration(0));
        assertEquals(1, sprite.getFirstFrame(0));
        // Sequence 0 starts on frame 1, whose height is 8 of the stored 7, 8, 9.
        assertEquals(8, sprite.getFirstFrameHeight(0));
        // Entry 1 of sequence 0 shows frame 0, which is 10 wide.
        assertEquals(10, sprite.getFrameWidth(0, 1));
    }

    @Test
    public void sumsMovementAndKeepsTheLargestWidthLaterEntriesWinning() {
        SpriteSet sprite = sequenceSprite();
        // Sequence 14's running totals end at 9 and -4, the sums of its steps.
        assertEquals(9, sprite.getTotalDx());
        assertEquals(-4, sprite.getTotalDy());
        // With sequence 76 empty the result is 0. With frames 0, 2, 1 the widths 10, 12, -12 tie
        // at 12, and the later -12 is returned with its sign.
        assertEquals(0, sprite.getMaxAbsFrameWidth());
        assertEquals(-12, sequenceSprite(0, 2, 1).getMaxAbsFrameWidth());
    }

    @Test
    public void findsTheLargestMarkerOrMinusOne() {
        SpriteSet sprite = sequenceSprite(1, 1);
        // Sequence 0 shows frames 1 and 0, and frame 0's markers 6 and -1 give 6. Sequence 76
        // shows only frame 1, which has none, so the result is -1.
        assertEquals(6, sprite.getMaxMarkerX(0));
        assertEquals(-1, sprite.getMaxMarkerX(76));
    }
}
