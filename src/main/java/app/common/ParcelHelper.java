/*
 * Stateless static helpers, most of which join strings or fill a StringBuilder. scaleAndOffset and
 * lengthPlus do small arithmetic instead. The int cap arguments only set a StringBuilder's
 * starting capacity, and the builder grows past it when needed.
 */
package app.common;

import android.util.Log;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static helpers for building strings.
 */
public class ParcelHelper {
    public static float scaleAndOffset(float value, float origin, float scale, float offset) {
        // value 5, origin 2, scale 3, offset 1 gives 1 + 3 * 3 = 10.
        return offset + scale * (value - origin);
    }

    public static int lengthPlus(String str, int plus) {
        // String.valueOf turns null into "null", so a null string counts as length 4.
        return String.valueOf(str).length() + plus;
    }

    public static String concatStrings(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    /**
     * Appends the parser's position text and str to the caller's builder, which keeps the appended
     * text.
     */
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String str) {
        sb.append(parser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static void logFragment(StringBuilder sb, Fragment fragment, String str1) {
        sb.append(fragment);
        // str1 is the log tag; the message is the builder's whole text, fragment included.
        Log.d(str1, sb.toString());
    }

    public static String concatTwo(int cap, String str1, String str2) {
        return new StringBuilder(cap).append(str1).append(str2).toString();
    }

    public static String concatFragment(String str1, Fragment fragment, String str2) {
        return str1 + fragment + str2;
    }

    public static String concat(String str1, String str2) {
        return str1 + str2;
    }

    public static String concatWithInt(int cap, String str1, int i) {
        return new StringBuilder(cap).append(str1).append(i).toString();
    }

    public static String concatThree(int cap, String str1, String format, String str3) {
        return new StringBuilder(cap).append(str1).append(format).append(str3).toString();
    }

    public static StringBuilder concatFour(int cap, String str1, String str2, String str3, String str4) {
        return new StringBuilder(cap).append(str1).append(str2).append(str3).append(str4);
    }
}
