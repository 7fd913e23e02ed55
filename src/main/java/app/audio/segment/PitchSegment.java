package app.audio.segment;

public class PitchSegment extends Segment {

	public int sampleRate = 22050;
	public int outputRate = 22050;

	public float volume = 1.0f;
	public float speed = 1.0f;

	public PitchSegment( int sStart, int sEnd, float s, float v ) {

		speed = s;
		volume = v;
		
		start = sStart;
		end = sEnd;
	}

	/**
	 * Beyond the base fields only speed is compared; volume, sampleRate and outputRate are
	 * ignored.
	 */
	@Override
	public boolean isSameAs(Segment s) {
		
		if( !(s instanceof PitchSegment) )
			return false;
	
		PitchSegment gs = (PitchSegment)s;
		
		return super.isSameAs(s) && speed == gs.speed;
	}

	@Override
	public Segment copy() {

		Segment s = new PitchSegment( start, end, speed, volume );
		s.offset = offset;
		s.trimEnd = trimEnd;
		s.fadeIn = fadeIn;
		s.fadeOut = fadeOut;
		s.looped = looped;
		s.cutPoint = cutPoint;
		
		return s;
	}
}
