import javax.microedition.lcdui.Canvas;

/**
 * BaseCanvas — 全屏画布 / The full-screen canvas under GameScreen. The screen size it reports in
 * full-screen mode goes into Define.
 */
public abstract class BaseCanvas extends Canvas {

    public BaseCanvas() {
        setFullScreenMode(true);
        Define.screenWidth = getWidth();
        Define.screenHeight = getHeight();
        Define.maxX = Define.screenWidth << 7;
        Define.maxY = Define.screenHeight << 7;
    }
}
