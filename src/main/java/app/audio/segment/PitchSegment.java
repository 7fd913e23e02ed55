/*
 * Carries a gain and an edge gain for a span; it keeps the base no-op apply, so applying it leaves
 * samples unchanged, and getType falls through to 3 for it.
 */
package app.audio.segment;

public class PitchSegment extends Segment {

	public int fadeInFrames = 22050;
	public int fadeOutFrames = 22050;

	public float edgeGain = 1.0f;
	public float gain = 1.0f;

	public PitchSegment( int sStart, int sEnd, float gain, float edgeGain ) {

		this.gain = gain;
		this.edgeGain = edgeGain;
		
		start = sStart;
		end = sEnd;
	}

	/**
	 * Beyond the base fields only gain is compared; edgeGain and the fade lengths are
	 * ignored.
	 */
	@Override
	public boolean isSameAs(Segment s) {
		
		if( !(s instanceof PitchSegment) )
			return false;
	
		PitchSegment gs = (PitchSegment)s;
		
		return super.isSameAs(s) && gain == gs.gain;
	}

	@Override
	public Segment copy() {

		// Only the two gains pass through the constructor, so a copy gets fadeInFrames and
		// fadeOutFrames at their 22050 defaults.
		Segment s = new PitchSegment( start, end, gain, edgeGain );
		s.offset = offset;
		s.trimEnd = trimEnd;
		s.fadeIn = fadeIn;
		s.fadeOut = fadeOut;
		s.looped = looped;
		s.cutPoint = cutPoint;
		
		return s;
	}
}
