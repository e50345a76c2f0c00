/*
 * Starts SpriteMIDlet in the headless emulator, then checks that its canvas is shown with mode 32,
 * that ticks move the entry through sequence 0 and wrap, and where paint draws. The refresh thread
 * is stopped and joined first, so only the test's own task.run calls move the entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class SpriteMIDletTest {

    @Test
    public void startShowsSequenceZeroAndRefreshMovesOnAfterTheDuration() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SpriteMIDlet"});
        SpriteMIDlet midlet = (SpriteMIDlet) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        // Waits up to 100 × 50 ms for startApp to show the canvas.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        SpriteCanvas canvas = DataUtil.canvas;
        assertSame(canvas, display.getCurrent());
        Thread thread = midlet.thread;
        assertNotNull("refresh thread started", thread);
        assertEquals(32, canvas.sprite.buffer.mode);

        midlet.destroyApp(true);
        thread.join(2000);
        RefreshTask task = new RefreshTask();
        int last = canvas.sprite.getSequenceLength(0) - 1;
        // If the entry is already the last one, this moves off it first, so the next loop ends on
        // the tick that arrives there, when refresh resets its tick count to 0.
        for (int i = 0; i < 300 && canvas.entry == last; i++) {
            task.run();
        }
        for (int i = 0; i < 300 && canvas.entry != last; i++) {
            task.run();
        }
        // With a duration of 5, four ticks leave the count at 4 and the entry on last. The next
        // tick reaches 5 and wraps to 0.
        for (int i = 1; i < canvas.sprite.sequenceDurations[0][last]; i++) {
            task.run();
        }
        assertEquals(last, canvas.entry);
        task.run();
        assertEquals(0, canvas.entry);

        RecordingGraphics g = new RecordingGraphics();
        canvas.paint(g);
        int frame = canvas.sprite.getFirstFrame(0);
        // paint passes the canvas centre, and the frame's anchor is subtracted from it.
        int x = canvas.getWidth() / 2 - canvas.sprite.anchorX(frame);
        int y = canvas.getHeight() / 2 - canvas.sprite.anchorY(frame);
        assertEquals(3, g.calls.size());
        assertSame(canvas.sprite.buffer.images[0], g.images.get(0));
        assertTrue(g.calls.get(2).endsWith(" at " + x + "," + y));
    }
}
