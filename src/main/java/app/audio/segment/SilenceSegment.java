/*
 * Marks a span as silence; it changes no samples and computes its play end its own way.
 */
package app.audio.segment;

public class SilenceSegment extends Segment {

	public SilenceSegment(int sStart, int sEnd) {

		start = sStart;
		end = sEnd;
	}

	@Override
	public int getPlayEnd() {

		// Example: start 100, end 500, offset 20 and trimEnd 50 give 120+450 = 570.
		int len = getTrimmedLength();

		return getPlayStart()+len;
	}
}
