/*
 * Plain holder of three int positions, each starting at zero.
 */
package app.audio;

public class PositionInfo {
    // Params
    public int scrollOrigin = 0, scrollDelta = 0, playbackPos = 0;
}
