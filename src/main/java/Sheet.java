import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image from Store.loadSheet: whole, or cut into square frames.
 */
final class Sheet {
    private final Image image;
    private Image[] frames;

    Sheet(Image image) {
        this.image = image;
    }

    final Image toImage() {
        return image;
    }

    final Image[] toFrames() {
        // Frames are as wide as the image is high and run from left to right; cut once, then reused
        // from the cache.
        if (frames == null) {
            int side = image.getHeight();
            // Integer division drops a partial frame at the right edge; for example, an image 50
            // wide and 16 high gives 3 frames.
            frames = new Image[image.getWidth() / side];
            for (int i = 0; i < frames.length; ++i) {
                frames[i] = Image.createImage(image, i * side, 0, side, side, Sprite.TRANS_NONE);
            }
        }
        return frames;
    }
}
