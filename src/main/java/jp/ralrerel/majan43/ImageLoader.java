package jp.ralrerel.majan43;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's images and its melody from the app's assets. A file that cannot be read
 * throws an unchecked exception to the caller.
 */
final class ImageLoader {
    // Whose assets are read; MahjongView's constructor sets it.
    static Context context;

    static GifDecoder load(String name) {
        return new GifDecoder(read(name));
    }

    static MldFile loadMld(String name) {
        return new MldFile(read(name));
    }

    private static byte[] read(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read asset " + name, e);
        }
    }
}
