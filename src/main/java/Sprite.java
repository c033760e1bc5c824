import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite — 精灵 / Frames of equal width laid side by side in one image, drawn around an anchor.
 *
 * A sprite with a flame asks its owner to draw the exhaust from Define.fireSprites at
 * (x + flameX, y + flameY).
 */
public class Sprite {
    public Image image;
    public int frameCount;
    public int anchorX;
    public int anchorY;
    public boolean flame;
    public int flameX;
    public int flameY;

    public Sprite(String path, int frames, int anchorX, int anchorY) {
        this(path, frames, anchorX, anchorY, false, 0, 0);
    }

    public Sprite(String path, int frames, int anchorX, int anchorY, boolean flame, int flameX, int flameY) {
        this.image = Define.loadImage(path);
        this.frameCount = frames;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.flame = flame;
        this.flameX = flameX;
        this.flameY = flameY;
    }

    /**
     * Draws frame n with its top-left corner at (x - anchorX, y - anchorY). An image that could
     * not be read draws nothing.
     */
    public void drawFrame(int n, Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        int width = image.getWidth() / frameCount;
        g.drawRegion(image, n * width, 0, width, image.getHeight(), 0, x - anchorX, y - anchorY,
                Graphics.TOP | Graphics.LEFT);
    }
}
