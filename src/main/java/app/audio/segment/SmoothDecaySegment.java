/*
 * Fades samples between startGain and endGain along a smoothstep curve over the range passed to
 * apply, and carries both gains through copy and isSameAs; getType reports it as 2.
 */
package app.audio.segment;

import app.common.ParcelHelper;

public class SmoothDecaySegment extends Segment {

	public float startGain;
	public float endGain;
	
	public SmoothDecaySegment(int sStart, int sEnd, float g1, float g2) {

		startGain = g1;
		endGain = g2;
		
		start = sStart;
		end = sEnd;
	}

	@Override
	public Segment copy() {

		Segment s = new SmoothDecaySegment( start, end, startGain, endGain );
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
	
		int len = ( sampleEnd-sampleBegin);
		
		for( int i=sampleBegin; i<sampleEnd; i++ ) {

			// pos runs from 0 at the first sample to 1 at the last; for three samples it is 0, 0.5
			// and 1.
			float pos = (i-sampleBegin)/(1.0f*(len-1));
			
			if( pos < 0.0f )
				pos = 0.0f;
			else if(  pos > 1.0f )
				pos = 1.0f;

			// smoothstep easing between the two gains
			float a = (pos * pos * ( 3.0f - 2.0f * pos ));

			// The eased weight a goes into ParcelHelper.scaleAndOffset with startGain as the
			// offset; pos 0.25 gives a = 0.0625*2.5 = 0.15625.
			float g = ParcelHelper.scaleAndOffset( endGain, startGain, a, startGain );

			bytes[i] = (int)(bytes[i]*g);
		}
	}

	@Override
	public boolean isSameAs(Segment s) {
		
		if( !(s instanceof SmoothDecaySegment) )
			return false;
	
		SmoothDecaySegment gs = (SmoothDecaySegment)s;
		
		return super.isSameAs(s) 
				&& startGain == gs.startGain 
				&& endGain == gs.endGain;
	}
}
