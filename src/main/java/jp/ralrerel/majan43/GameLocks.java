package jp.ralrerel.majan43;

/**
 * The lock that the game thread and the UI thread hold around drawing that must not interleave
 * with the other thread's drawing (see GameCanvas.isLocked for the other half of the rule).
 */
final class GameLocks {
    static final Object drawLock = new Object();
}
