package jp.ralrerel.majan43;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Turns the bytes of one image file (GIF or PNG) that ImageLoader read into a GameImage.
 */
final class GifDecoder {
    private final byte[] data;
    private GameImage image;

    GifDecoder(byte[] data) {
        this.data = data;
    }

    void decode() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not a GIF or PNG image");
        }
        image = new GameImage(bitmap);
    }

    // The decoded image, or null before decode.
    GameImage getImage() {
        return image;
    }
}
