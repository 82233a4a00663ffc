package jp.ralrerel.majan43;

/**
 * A melody file in the .mld format, read by ImageLoader for GameState. Only its header is read:
 * the four bytes "melo", then the big-endian length of the rest of the file.
 */
final class MldFile {
    private final byte[] data;

    MldFile(byte[] data) {
        this.data = data;
    }

    // Throws IllegalArgumentException unless the data is a whole .mld file.
    void parse() {
        if (data.length < 8 || data[0] != 'm' || data[1] != 'e' || data[2] != 'l' || data[3] != 'o') {
            throw new IllegalArgumentException("no .mld header");
        }
        long length = 0;
        for (int i = 4; i < 8; i++) {
            length = (length << 8) | (data[i] & 0xff);
        }
        if (length != data.length - 8) {
            throw new IllegalArgumentException("the .mld length is " + length + ", the file holds " + (data.length - 8));
        }
    }
}
