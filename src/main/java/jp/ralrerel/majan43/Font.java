package jp.ralrerel.majan43;

import android.view.MotionEvent;

/**
 * Reads a multi-touch event for MahjongView: the action as the single-touch codes (down, up,
 * move, cancel), the index of the pointer that went down or up, and where the pointers are.
 * Only the first four pointers are read, as the view's buffers hold four points.
 */
final class Font {
    private static final int MAX_POINTERS = 4;

    private final float[] xs = new float[MAX_POINTERS];
    private final float[] ys = new float[MAX_POINTERS];
    private int count;
    private int index;

    // Returns ACTION_DOWN, ACTION_UP or ACTION_MOVE for the pointers read, and ACTION_CANCEL for
    // a cancelled gesture or a pointer past the fourth going down or up.
    int handle(MotionEvent event) {
        count = Math.min(event.getPointerCount(), MAX_POINTERS);
        index = event.getActionIndex();
        for (int i = 0; i < count; i++) {
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        int action = event.getActionMasked();
        if (index >= MAX_POINTERS) {
            return MotionEvent.ACTION_CANCEL;
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                return MotionEvent.ACTION_DOWN;
            case MotionEvent.ACTION_POINTER_UP:
                return MotionEvent.ACTION_UP;
            default:
                return action;
        }
    }

    // The number of pointers read, 1 to 4.
    int getCount() {
        return count;
    }

    // The pointer that went down or up; 0 for a move.
    int getIndex() {
        return index;
    }

    void getPoints(float[] x, float[] y) {
        System.arraycopy(xs, 0, x, 0, count);
        System.arraycopy(ys, 0, y, 0, count);
    }
}
