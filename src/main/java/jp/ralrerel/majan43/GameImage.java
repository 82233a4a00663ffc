package jp.ralrerel.majan43;

import android.graphics.Bitmap;

/**
 * An image that the game draws from, or draws into through a GameCanvas.
 */
final class GameImage {
    public final Bitmap bitmap;

    GameImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // A blank (fully transparent) image of the given size in pixels.
    static GameImage createImage(int width, int height) {
        return new GameImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    int getWidth() {
        return bitmap.getWidth();
    }

    int getHeight() {
        return bitmap.getHeight();
    }

    // Frees the pixels; the image must not be drawn afterwards.
    void recycle() {
        bitmap.recycle();
    }
}
