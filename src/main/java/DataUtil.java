/**
 * Static helpers: the big-endian readers that SpriteSet.load decodes with, and refresh, the tick
 * that RefreshTask runs to move the shown canvas through sequence 0.
 */
final class DataUtil {

    /**
     * The canvas on show, set by SpriteMIDlet; refresh advances its entry.
     */
    static SpriteCanvas canvas;

    /**
     * Ticks counted since the canvas's current entry was first shown.
     */
    private static int ticks;

    private DataUtil() {}

    /**
     * The byte at offset, unsigned (0..255).
     */
    static short readByte(byte[] b, int offset) {
        return (short) (b[offset] & 0xFF);
    }

    /**
     * The two bytes at offset, high byte first, unsigned (0..65535).
     */
    static int readShort(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 8 | b[offset + 1] & 0xFF;
    }

    /**
     * Counts one tick; once the current entry's duration (in ticks, 0 meaning the next tick) has
     * passed, shows the next entry of sequence 0, wrapping to entry 0, and asks for a repaint.
     */
    static void refresh() {
        SpriteSet sprite = canvas.sprite;
        ticks++;
        if (ticks >= sprite.sequenceDurations[0][canvas.entry]) {
            ticks = 0;
            canvas.entry = (canvas.entry + 1) % sprite.getSequenceLength(0);
        }
        canvas.repaint();
    }
}
