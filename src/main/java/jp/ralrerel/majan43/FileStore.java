package jp.ralrerel.majan43;

import android.content.Context;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The game's save area: named files in the app's files dir, read and written from a byte offset,
 * so that saves outlive the process. What is written to the stream of openOutput reaches the file
 * only at commit, so a save that fails before its commit leaves the file as it was.
 */
final class FileStore {
    // Whose files dir holds the files; MahjongView's constructor sets it.
    static Context context;

    private static String pendingName;
    private static int pendingOffset;
    private static ByteArrayOutputStream pending;

    // Makes the named file at least size bytes long; the bytes added are zero.
    static void prepare(String name, int size) {
        try (RandomAccessFile file = new RandomAccessFile(file(name), "rw")) {
            if (file.length() < size) {
                file.setLength(size);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot prepare save file " + name, e);
        }
    }

    static DataInputStream openInput(String name, int offset) throws IOException {
        FileInputStream in = new FileInputStream(file(name));
        in.getChannel().position(offset);
        return new DataInputStream(new BufferedInputStream(in));
    }

    // Starts a write at offset; an earlier write that was not committed is dropped.
    static DataOutputStream openOutput(String name, int offset) {
        pendingName = name;
        pendingOffset = offset;
        pending = new ByteArrayOutputStream();
        return new DataOutputStream(pending);
    }

    // Puts what was written since openOutput into the file.
    static void commit() throws IOException {
        if (pending == null) {
            return;
        }
        try (RandomAccessFile file = new RandomAccessFile(file(pendingName), "rw")) {
            file.seek(pendingOffset);
            file.write(pending.toByteArray());
        }
        pending = null;
    }

    private static File file(String name) {
        return new File(context.getFilesDir(), name);
    }
}
