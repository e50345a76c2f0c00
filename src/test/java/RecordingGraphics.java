/*
 * Records drawing as text so tests can compare it with expected strings. drawRegion, setClip and
 * drawImage each append one line to calls, and the two image calls also add their image to images
 * in call order. setColor and fillRect record nothing, so painting a background adds no entries.
 */
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: a Graphics that needs no device and records the calls SpriteSet draws with, and an
 * Image of a given size.
 */
class RecordingGraphics extends Graphics {

    final List<String> calls = new ArrayList<String>();
    final List<Image> images = new ArrayList<Image>();

    public void setColor(int rgb) {}

    public void fillRect(int x, int y, int w, int h) {}

    public void drawRegion(Image img, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
        images.add(img);
        // The anchor is left out of the line, so tests cannot tell anchor values apart.
        calls.add("region " + x + "," + y + "," + w + "," + h + " t" + t + " at " + dx + "," + dy);
    }

    public void setClip(int x, int y, int w, int h) {
        calls.add("clip " + x + "," + y + "," + w + "," + h);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        images.add(img);
        calls.add("image at " + x + "," + y);
    }

    static Image image(final int width, final int height) {
        return new Image() {
            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        };
    }
}
