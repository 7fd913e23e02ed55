package app.audio;

/**
 * Holds three ints, all starting at 0.
 */
public class PositionInfo {
    // Params
    public int first = 0, second = 0, third = 0;
}
