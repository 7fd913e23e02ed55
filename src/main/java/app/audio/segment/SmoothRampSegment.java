/*
 * Eases the gain between startGain and endGain across the samples given to apply, and carries both
 * gains through copy and isSameAs; getType reports it as 0.
 */
package app.audio.segment;

import app.common.ParcelHelper;

public class SmoothRampSegment extends Segment {

	public float startGain;
	public float endGain;
	
	public SmoothRampSegment(int sStart, int sEnd, float g1, float g2) {

		startGain = g1;
		endGain = g2;
		
		start = sStart;
		end = sEnd;
	}

	@Override
	public Segment copy() {

		Segment s = new SmoothRampSegment( start, end, startGain, endGain );
		s.offset = offset;
		s.trimEnd = trimEnd;
		s.fadeIn = fadeIn;
		s.fadeOut = fadeOut;
		s.looped = looped;
		s.cutPoint = cutPoint;
		
		return s;
	}

	/**
	 * Eases the gain in place over [sampleBegin, sampleEnd); five samples get pos 0, 0.25, 0.5,
	 * 0.75 and 1, and a single sample gets pos 0.
	 */
	@Override
	public void apply( int[] bytes, int sampleBegin, int sampleEnd) {

		int len = ( sampleEnd-sampleBegin);
		
		for( int i=sampleBegin; i<sampleEnd; i++ ) {

			// Math.max keeps the divisor at least 1, so an empty or one-sample range never divides
			// by zero.
			float pos = (i-sampleBegin)/(1.0f*Math.max(1, len-1));
			
			if( pos < 0.0f )
				pos = 0.0f;
			else if(  pos > 1.0f )
				pos = 1.0f;
			
			// smoothstep easing between the two gains
			float a = (pos * pos * ( 3.0f - 2.0f * pos ));

			// At pos 0.5 the weight a is 0.25*2 = 0.5, and at the two ends it is exactly 0 and 1.
			float g = ParcelHelper.scaleAndOffset( endGain, startGain, a, startGain );

			bytes[i] = (int)(bytes[i]*g);
		}
	}

	@Override
	public boolean isSameAs(Segment s) {
		
		if( !(s instanceof  SmoothRampSegment) )
			return false;
	
		SmoothRampSegment gs = ( SmoothRampSegment)s;
		
		// Base fields plus both gains must match; fades, looped and cutPoint are not compared.
		return super.isSameAs(s) 
				&& startGain == gs.startGain 
				&& endGain == gs.endGain;
	}
}
