/**
 * The program's screen: a flat background with the current entry of sequence 0 drawn at its
 * centre. DataUtil.refresh moves entry on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class SpriteCanvas extends Canvas {

    final SpriteSet sprite;
    volatile int entry;

    SpriteCanvas(SpriteSet sprite) {
        this.sprite = sprite;
    }

    protected void paint(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, getWidth(), getHeight());
        sprite.drawSequenceEntry(g, 0, entry, getWidth() / 2, getHeight() / 2, 0);
    }
}
