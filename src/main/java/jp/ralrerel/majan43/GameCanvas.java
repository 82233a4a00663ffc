package jp.ralrerel.majan43;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

/**
 * The painter. It draws into a GameImage through a Canvas on the image's bitmap, in the game's
 * board units once setViewport has mapped them onto the image. A painter made with a surface
 * holder draws into the back buffer and shows it on the surface: draws open with beginDraw and
 * close with endDraw, pairs may nest, and the outermost endDraw shows the frame. The game thread
 * and the UI thread both draw; the open draw is what isLocked reports to the other thread.
 */
final class GameCanvas {
    private final GameImage buffer;
    private final SurfaceHolder holder;
    private final Canvas canvas;
    private final Paint fill = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    private int fontSize;
    private int savedFontSize;
    private int savedColor;
    private int rotation;
    private int depth;
    private Thread owner;
    private boolean paused;

    // A painter that draws into the image only.
    GameCanvas(GameImage image) {
        this(image, null);
    }

    GameCanvas(GameImage image, SurfaceHolder holder) {
        buffer = image;
        this.holder = holder;
        canvas = new Canvas(image.bitmap);
        fill.setStrokeWidth(1);
        fill.setStrokeCap(Paint.Cap.SQUARE);
        // The size that the game sets for nearly all of its text.
        setFontSize(12);
    }

    // Board point (0, 0) lands at (x + marginX * scale, y + marginY * scale) in the image, and
    // one board unit is scale pixels.
    void setViewport(int x, int y, int marginX, int marginY, float scale) {
        canvas.translate(x + marginX * scale, y + marginY * scale);
        canvas.scale(scale, scale);
    }

    synchronized void beginDraw() {
        if (depth++ == 0) {
            owner = Thread.currentThread();
        }
    }

    synchronized void endDraw() {
        if (depth > 0 && --depth == 0) {
            show();
        }
    }

    // Whether a draw is open, on any thread.
    synchronized boolean isLocked() {
        return depth > 0;
    }

    // Whether the current thread opened the draw that is open.
    synchronized boolean isHeldByCurrentThread() {
        return depth > 0 && owner == Thread.currentThread();
    }

    // Closes every open draw and shows the frame.
    synchronized void forceUnlock() {
        depth = 0;
        show();
    }

    // Frames are drawn but not shown until resume.
    synchronized void pause() {
        paused = true;
    }

    // Shows frames again, starting with the back buffer as it is.
    synchronized void resume() {
        paused = false;
        show();
    }

    // Shows the back buffer now, once for each of the frames that the surface cycles through, so
    // that every buffer behind the surface holds the whole picture.
    synchronized void requestUpdate(int frames) {
        for (int i = 0; i < frames; i++) {
            show();
        }
    }

    void setColor(int color) {
        fill.setColor(color);
        text.setColor(color);
    }

    // In board units; it is also the height of a line of text.
    void setFontSize(int size) {
        fontSize = size;
        text.setTextSize(size);
    }

    int getFontSize() {
        return fontSize;
    }

    // How far the text reaches below its baseline.
    int getFontDescent() {
        return Math.round(text.descent());
    }

    int stringWidth(String s) {
        return Math.round(text.measureText(s));
    }

    // Keeps the font size and colour for restoreState.
    void saveState() {
        savedFontSize = fontSize;
        savedColor = fill.getColor();
    }

    void restoreState() {
        setFontSize(savedFontSize);
        setColor(savedColor);
    }

    // How drawRegion turns what it draws: 3 half round, 4 a quarter to the left, 5 a quarter to
    // the right; any other mode draws upright.
    void setRotation(int mode) {
        switch (mode) {
            case 3:
                rotation = 180;
                break;
            case 4:
                rotation = 270;
                break;
            case 5:
                rotation = 90;
                break;
            default:
                rotation = 0;
                break;
        }
    }

    void drawImage(GameImage image, int x, int y) {
        drawRegion(image, x, y, 0, 0, image.getWidth(), image.getHeight());
    }

    // Draws the width x height region at (srcX, srcY) of the image with its top left corner at
    // (x, y), turned as setRotation says (a quarter turn swaps the width and height it covers).
    synchronized void drawRegion(GameImage image, int x, int y, int srcX, int srcY, int width,
            int height) {
        boolean quarter = rotation == 90 || rotation == 270;
        float centreX = x + (quarter ? height : width) / 2f;
        float centreY = y + (quarter ? width : height) / 2f;
        source.set(srcX, srcY, srcX + width, srcY + height);
        target.set(-width / 2f, -height / 2f, width / 2f, height / 2f);
        canvas.save();
        canvas.translate(centreX, centreY);
        canvas.rotate(rotation);
        canvas.drawBitmap(image.bitmap, source, target, null);
        canvas.restore();
    }

    synchronized void fillRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, fill);
    }

    // One unit wide, both end points included.
    synchronized void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, fill);
    }

    // y is the baseline.
    synchronized void drawString(String s, int x, int y) {
        canvas.drawText(s, x, y, text);
    }

    // Puts the back buffer on the surface, unless paused or the surface gives no canvas.
    private void show() {
        if (holder == null || paused) {
            return;
        }
        Canvas screen = holder.lockCanvas();
        if (screen != null) {
            screen.drawBitmap(buffer.bitmap, 0, 0, null);
            holder.unlockCanvasAndPost(screen);
        }
    }
}
