import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {
    // Key codes handled by the canvas.
    public static final int[][] keyCodes = {{-1, -4, -26, -59, -60, -61, -62, 50, 56, 52, 54, 53, 49, 51, 55, 57, 48, 42, 35}};

    public GameCanvas() {
        // Hides the title and ticker so painting covers the whole display.
        this.setFullScreenMode(true);
    }
}
