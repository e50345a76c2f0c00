/**
 * Starts the program: loads /sprite.bin into a SpriteSet over the image /sprite.png, shows it on a
 * SpriteCanvas and runs one RefreshTask about every 100 ms until destroyApp.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Serves as its own Runnable. run tells the current refresh thread from a stale one by comparing
 * itself with the thread field.
 */
public class SpriteMIDlet extends MIDlet implements Runnable {

    /**
     * The refresh thread; destroyApp clears it, which ends the thread's loop.
     */
    volatile Thread thread;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again when the MIDlet resumes. While a refresh thread exists, the loaded
        // sprite and canvas are kept as they are.
        if (thread != null) {
            return;
        }
        SpriteSet sprite = new SpriteSet();
        try {
            sprite.load(readResource("/sprite.bin"), 0);
            sprite.buffer = new ImageBuffer();
            sprite.buffer.images = new Image[] {Image.createImage("/sprite.png")};
        } catch (IOException e) {
            // A missing /sprite.bin or an /sprite.png that cannot be loaded stops startup, with
            // the exception text as the message.
            throw new MIDletStateChangeException(e.toString());
        }
        sprite.buffer.mode = 32;
        // The canvas is set before the thread starts because every refresh tick reads
        // DataUtil.canvas.
        DataUtil.canvas = new SpriteCanvas(sprite);
        Display.getDisplay(this).setCurrent(DataUtil.canvas);
        thread = new Thread(this);
        thread.start();
    }

    private byte[] readResource(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        // The loop ends when read returns -1, and each pass copies only the n bytes actually read.
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public void run() {
        RefreshTask task = new RefreshTask();
        // The field is checked once per pass, so after destroyApp the loop ends within about one
        // 100 ms sleep.
        while (thread == Thread.currentThread()) {
            task.run();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        thread = null;
    }
}
