/*
 * Scales integer samples in place by one fixed gain, and adds that gain to copying and equality on
 * top of the base Segment fields.
 */
package app.audio.segment;

public class GainSegment extends Segment {
	
	public float gain = 1.0f;
	
	public GainSegment(int sStart, int sEnd, float g) {
		
		gain = g;
		start = sStart;
		end = sEnd;
	}

	@Override
	public Segment copy() {

		Segment s = new GainSegment( start, end, gain );
		s.offset = offset;
		s.trimEnd = trimEnd;
		s.fadeIn = fadeIn;
		s.fadeOut = fadeOut;
		s.looped = looped;
		s.cutPoint = cutPoint;
		
		return s;
	}

	@Override
	public void apply( int[] bytes, int sampleBegin, int sampleEnd) {

		for( int i=sampleBegin; i<sampleEnd; i++ ) {
			
			// The cast truncates toward zero and nothing clamps the product: with gain 0.5, 1000
			// becomes 500 and -7 becomes -3.
			bytes[i] = (int)(bytes[i]*gain);
		}
	}

	@Override
	public boolean isSameAs(Segment s) {
		
		if( !(s instanceof GainSegment) )
			return false;
	
		GainSegment gs = (GainSegment)s;
		
		return super.isSameAs(s) && gain == gs.gain;
	}
}
