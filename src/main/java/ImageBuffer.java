/**
 * The images that SpriteSet copies its parts out of. select makes one of them current; mode,
 * set by whoever creates the buffer, picks SpriteSet's drawing path: 32 draws with drawRegion,
 * any other value clips and draws the whole image.
 */
import javax.microedition.lcdui.Image;

final class ImageBuffer {

    Image[] images;
    int imageIndex;
    /**
     * Size of the selected image.
     */
    int width;
    int height;
    int mode;

    final void select(int index) {
        imageIndex = index;
        width = images[index].getWidth();
        height = images[index].getHeight();
    }
}
