/*
 * Base span of sample positions from start to end, carrying trim, fade, loop and cut-point data
 * and links to neighbouring segments. Subclasses override apply to change samples in place and
 * copy to duplicate themselves; here apply does nothing and copy returns null.
 */
package app.audio.segment;

public class Segment implements Comparable {

	public int start;
	public int end;
	public int offset;
	public int trimEnd;
	public int fadeIn;
	public int fadeOut;

	public boolean looped = false;

	public Segment prev = null;
	public Segment next = null;
	public Segment parent = null;

	public int cutPoint = -1;

	public int mark = -1;


	public Segment() {

	}

	
	/**
	 * Both values are stored first, then each is clamped to end-start.
	 */
	public void setTrim(int num, int tr) {
	
		offset = num;
		trimEnd = tr;
		
		int len = end-start;
		
		if( offset > len )
			offset = len;
		if( tr > len )
			trimEnd = len;
		
	}

	@Override
	public int compareTo(Object o) {

		Segment b = (Segment)o;
		
		// Orders by ascending start; an argument that is not a Segment throws ClassCastException.
		return start-b.start;
	}

	public int getMaxEnd() {

		return Math.max( end, cutPoint );
	}

	public int getMinStart() {

		// With cutPoint at its default -1, this returns -1 whenever start is -1 or more.
		return Math.min( start, cutPoint );
	}
	
	public void apply(int[] bytes, int sampleBegin, int sampleEnd) {
		return; 
	}
	
	public int getTrimmedLength() {
		return ( end-trimEnd);
	}

	public int getPlayStart() {
		return ( start+offset );
	}

	public int getPlayEnd() {
		// Example: start 100, end 500, offset 20 and trimEnd 50 give (500-50)-(100+20) = 330.
		return ( getTrimmedLength()-(start+offset) );
	}

	public int getType() {
	
		if( this instanceof SmoothRampSegment )
			return 0;
		else if( this instanceof SmoothDecaySegment )
			return 2;
		else if( this instanceof GainSegment )
			return 1;
		else if( this instanceof SilenceSegment )
			return 4;
					
		return 3;
	}

	public int getLength() {
		
		return (end-start);
	}
	
	public Segment copy() {
		
		return null;
	}
	
	public boolean isSameAs(Segment s) {
		
		return start == s.start 
				&& end == s.end 
					&& offset == s.offset
						&& trimEnd == s.trimEnd;
	}
}
