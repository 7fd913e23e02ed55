/*
 * Edits one audio track's envelope segments over a scrollable waveform and plays the track.
 * Selection (selStart, selEnd) and scrolling (scrollOrigin plus scrollDelta) are kept in pixels,
 * and segment bounds in frames, converted through the waveform. allSegments holds every segment,
 * and rebuildVisible derives the sorted visibleSegments from the ones with neither a next nor a
 * prev link. Edit methods change the segments, rebuild that list, refill or apply waveform regions
 * and call redraw, which turns the visible segments into the fill path, trim path and handle
 * points of the surrounding Envolvente view. startPlayback seeks and starts the player; each
 * updateView call while playing moves the playhead, auto-scrolls through centerOnPlayhead and
 * followPlayback, and places the selection markers.
 */
package app.audio;

import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import app.audio.segment.GainSegment;
import app.audio.segment.PitchSegment;
import app.audio.segment.Segment;
import app.audio.segment.SilenceSegment;
import app.audio.segment.SmoothDecaySegment;
import app.audio.segment.SmoothRampSegment;
import app.audio2.PlayerControls;
import app.audio2.PlayerControls.ZoomHost;
import app.edition.EditionFragment;
import app.edition.EditionFragment.EditorHandle;
import app.edition.EditorListener;

import com.dranolio.audio.MarkerView;
import com.dranolio.audio.WaveformView;
import com.dranolio.myviews.Envolvente;
import com.dranolio.myviews.ProgressCircle;
import com.dranolio.myviews.SoundTrackLayout;
import com.dranolio.quicksongeditor.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class TrackEditor implements WaveformView.Listener, MarkerView.MarkerListener {
	public AudioPlayer player;
	public MainActivity activity;
	public AudioSampleSource project;

	/**
	 * Selection edges in waveform pixels: addSegment sets them with framesToPixels, and
	 * applySelection and createSegment turn them back into frames with pixelsToFrames.
	 */
	public int selStart;
	public int selEnd;

	public int lastStart;
	public int lastEnd;
	/**
	 * The view's left edge is scrollOrigin + scrollDelta. In editMode 0 scrolling moves
	 * scrollOrigin; in other modes only scrollDelta moves (onScrollStep, followPlayback).
	 */
	public int scrollOrigin;
	/**
	 * Upper clamp for the scroll origin and the view offset; bindViews, reset, insertSegment,
	 * refreshAll and LoadTask set it to the waveform's sampleCount.
	 */
	public int maxScroll;
	public int pendingScroll;
	public boolean scrolling;
	/**
	 * Start position passed to seekTo in startPlayback; seekToLevel fills it from pixelsToMillis.
	 */
	public int seekLevel;
	/**
	 * Frame midpoint of the selected segment, or -1 after resetEdit. applySelection uses it to
	 * pick which side of the selection a neighbour is trimmed on, and createSegment uses it as
	 * cutPoint.
	 */
	public int focusCenter;
	public Segment selectedSegment;
	public ArrayList<Segment> allSegments;
	public ArrayList<Segment> removedSegments;
	public WaveformView waveform = null;
	public SoundTrackLayout layout = null;
	public OverScroller scroller;
	public float density = 0.0f;
	public int zoomLevel = -1;
	public boolean followPlayhead = false;
	public boolean loopEnabled = false;
	public int scrollDelta = 0;
	/**
	 * In seconds. updateView moves the playhead only once playback reaches this value; the initial
	 * -1 lets every position through.
	 */
	public float seekTarget = -1.0f;
	public ArrayList<Segment> visibleSegments;
	public boolean playing = false;
	public boolean pendingUpdate = false;
	public Path fillPath;
	public Path trimPath;
	public ProgressCircle progressCircle;
	/**
	 * 0 scrolls this editor by its origin; any other value scrolls by scrollDelta and bounds the
	 * end by the activity's trackEditor.
	 */
	public int editMode = 0;
	public float zoomScale;
	public boolean selectionOpen = false;
	public boolean zoomChanged = false;
	/**
	 * Handle coordinates as x,y pairs: two values for a gain segment, four for ramp, decay and
	 * pitch segments; null shows no handles.
	 */
	public int[] envelopeControls = null;
	public PositionListener positionListener = null;
	public HostCallback hostCallback = null;
	public ZoomCallback zoomCallback = null;
	public DoneListener editorState = null;
	public int zoomAnchorFrame = -1;
	public int snapOrigin = 0;
	public int zoomAnchorX = 0;
	public int prevLeft;
	public int prevRight;
	public int zoomSelStartFrame = 0;
	public int zoomSelEndFrame = 0;
	public boolean canFollow = false;
	/**
	 * Once set, updateView calls followPlayback on every tick instead of waiting for the playhead
	 * to pass three quarters of the width.
	 */
	public boolean scrolledWhilePlaying = false;
	public boolean autoScroll = true;
	public boolean animating = false;
	public boolean resumeAfterSeek = false;
	public int animStart = 0;
	public long animStartTime = 0;
	/**
	 * Default for 25 px; the constructor rescales it by screen density.
	 */
	public int thresholdPx = 25;
	public boolean overlayOn = false;
	public int zoomStartFrame = 0;
	public boolean draggingPlayhead = false;
	public boolean touchMoved = false;
	public boolean touchConsumed = false;
	public float touchStartX = 0.0f;
	public int downPlaybackPos;
	public int downScrollDelta;
	public int downScrollOrigin;
	public int downSelStart;
	public int downSelEnd;
	public Envolvente.TouchListener touchListener = new Envolvente.TouchListener() {
		@Override
		public void onFingerTouch(Envolvente view, final float cx, final float cy, final int maskCode) {
			Segment seg = selectedSegment;
			// The handle's y back to a level, the inverse of redraw: top is 1, the centre 0.
			// Bit 1 is the first handle, bit 2 the second.
			int top = (layout.surrounding.getMeasuredHeight() - waveform.getMeasuredHeight()) / 2;
			float center = waveform.getMeasuredHeight() / 2.0f;
			// Example: measured height 200 and top 10 give a centre of 100; a touch at cy 60 gives
			// (100 + 10 - 60) / 100 = 0.5. Touches above the top or below the centre are clamped
			// to 1 and 0.
			float level = Math.max(0.0f, Math.min(1.0f, (center + top - cy) / center));
			boolean first = (maskCode & 1) != 0;
			// A gain segment has a single level, so either handle sets it.
			if (seg instanceof GainSegment) {
				((GainSegment) seg).gain = level;
			} else if (seg instanceof SmoothRampSegment) {
				if (first) ((SmoothRampSegment) seg).startGain = level;
				else ((SmoothRampSegment) seg).endGain = level;
			} else if (seg instanceof SmoothDecaySegment) {
				if (first) ((SmoothDecaySegment) seg).startGain = level;
				else ((SmoothDecaySegment) seg).endGain = level;
			} else if (seg instanceof PitchSegment) {
				// For a pitch segment the first handle is the middle level and the second the edge
				// level, matching how redraw places them.
				if (first) ((PitchSegment) seg).gain = level;
				else ((PitchSegment) seg).edgeGain = level;
			} else {
				// Any other type, including no selection (instanceof is false on null), changes
				// nothing and skips the redraw.
				return;
			}
			// The segment's region is refilled and then applied again, the same clear-then-apply
			// pair reloadVisible uses, so the waveform shows the new level.
			waveform.fillRegionHeights(seg);
			waveform.applyRegion(seg);
			waveform.invalidate();
			redraw();
			// The engine gets the new level at once, as after a filter button.
			if (hostCallback != null) ((EditorHandle) hostCallback).owner.pushFiltersToNative(TrackEditor.this);
		}
	};

	/**
	 * Empty marker type; when set, the code casts it to EditorHandle to reach its EditionFragment
	 * owner.
	 */
	public interface HostCallback {
	}

	/**
	 * Empty marker type; updateView casts it to ZoomHost to reach the PlayerControls that show the
	 * time.
	 */
	public interface ZoomCallback {
	}

	/**
	 * Both values are in waveform pixels: the playhead position and the scroll origin.
	 */
	public interface PositionListener {
		void onPlayPosition(int pixels);
		void onScrollPosition(int pixels);
	}

	/**
	 * Held in editorState; LoadTask sets an EditorListener on the activity's track editor.
	 */
	public interface DoneListener {
	}

	/**
	 * The player's listener while this editor plays; the end of the track reaches the editor
	 * through owner.
	 */
	public abstract static class PlaybackEvents implements AudioPlayer.PlaybackListener {
		public final TrackEditor owner;

		public PlaybackEvents(TrackEditor owner) {
			this.owner = owner;
		}
	}

	public TrackEditor(MainActivity host, SoundTrackLayout layout) {
		activity = host;
		fillPath = new Path();
		trimPath = new Path();
		this.layout = layout;
		scroller = new OverScroller(host);
		allSegments = new ArrayList<>();
		removedSegments = new ArrayList<>();
		visibleSegments = new ArrayList<>();
		float density = host.getResources().getDisplayMetrics().density;
		// Example: density 2 makes the threshold 50 px.
		thresholdPx = (int) (25.0f * density);
	}

	/**
	 * Stops playback and then calls onReady, at once when there is no player or its source is
	 * idle, or else from a worker thread running DelayedCallbackTask. new Handler() binds to the
	 * calling thread's Looper, so this must be called on a Looper thread such as the UI thread.
	 */
	public void prepareAndRun(final AudioPlayer.CompletionListener callback) {
		playing = false;
		final AudioPlayer trackPlayer = player;
		if (trackPlayer != null) {
			trackPlayer.stopPlayback();
			if (!trackPlayer.source.isBusy()) {
				callback.onReady();
			} else {
				// Wait on a worker thread until the source is idle
				Handler handler = new Handler();
				new Thread(new DelayedCallbackTask(trackPlayer, handler, callback)).start();
			}
		} else {
			callback.onReady();
		}
	}

	public final void bindViews(boolean initialLoad) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		layout.surrounding.setVisibility(View.VISIBLE);
		layout.surrounding.setOnFingerTouchListener(touchListener);
		layout.surrounding.gestureDetector = new GestureDetectorCompat(activity, layout.surrounding.gestureListener);
		layout.startMarker.setVisibility(View.GONE);
		layout.endMarker.setVisibility(View.GONE);
		layout.startMarker.setListener(this);
		layout.endMarker.setListener(this);
		waveform = layout.waveform;
		if (initialLoad) {
			// The waveform listener is only registered on the first bind.
			waveform.setListener(this);
		}
		maxScroll = 0;
		if (project != null) {
			boolean hasSound;
			if (waveform.soundFile != null) {
				hasSound = true;
			} else {
				hasSound = false;
			}

			// The sound is loaded from the project only when the waveform has none yet; every
			// branch sets maxScroll to the sample count.
			if (!hasSound) {
				waveform.loadSoundFile(project, zoomLevel);
				waveform.setTextScale(density);
				waveform.invalidate();
				maxScroll = waveform.sampleCount;
			} else {
				maxScroll = waveform.sampleCount;
			}
		} else {
			maxScroll = waveform.sampleCount;
		}
		// The playhead goes back to 0 before the view and paths are rebuilt.
		waveform.setPlayback(0);
		updateView();
		redraw();
	}

	/**
	 * Moves the scroll so the playhead at pixel pos stays in view, easing out the offset that
	 * centerOnPlayhead stored in animStart over 0.8 seconds.
	 */
	public final void followPlayback(int pos) {
		int offset = scrollDelta + scrollOrigin;
		int eased;
		if (animating) {
			// Smoothstep easing over 0.8 seconds
			float progress = (System.currentTimeMillis() - animStartTime) / 1000.0f / 0.8f;
			if (progress >= 1.0f) {
				animating = false;
				progress = 1.0f;
			}
			if (progress < 0.0f) {
				progress = 0.0f;
			}
			// eased is (1 - smoothstep(p)) * animStart: it falls from animStart at p 0 to 0 at p
			// 1. Example: animStart 400 and p 0.5 give a smoothstep of 0.5 and an eased value of
			// 200.
			eased = (int) ((1.0f - (3.0f - progress * 2.0f) * (progress * progress)) * animStart);
		} else {
			eased = 0;
		}

		int halfWidth = waveform.getWidth() / 2;
		if (editMode == 0) {
			// In follow mode the origin slides from its old offset down to 0. When the animation
			// ends the mode is cleared, and a playhead already past the half width starts a new
			// centring.
			if (followPlayhead) {
				if (!animating) {
					followPlayhead = false;
					if (pos > halfWidth) {
						centerOnPlayhead();
					}
				}
				scrollOrigin = eased;
			} else {
				// Keeps the playhead at the half width minus what is left of the easing. Example:
				// pos 1000, halfWidth 300 and eased 0 give scrollOrigin 700.
				scrollOrigin = pos - halfWidth - eased;
			}
			if (scrollOrigin < 0) {
				scrollOrigin = 0;
			} else if (scrollOrigin > maxScroll) {
				scrollOrigin = maxScroll;
			}
			if (positionListener != null) {
				positionListener.onScrollPosition(scrollOrigin);
			}
		} else if (pos - offset > halfWidth) {
			scrollDelta = pos - halfWidth - eased;
		} else if (pos - offset < 0) {
			scrollDelta = pos - eased;
		}
		redraw();
	}

	/**
	 * Takes a segment out of the edit: segments it had absorbed through prev get their link and
	 * trims cleared, its parent loses its next link, and a silence segment shifts later visible
	 * segments right by its length, the opposite of the left shift insertSegment applies.
	 */
	public final void recycleSegment(Segment seg) {
		for (Segment other : allSegments) {
			if (other.prev == seg) {
				other.prev = null;
				other.offset = other.trimEnd = 0;
			}
		}
		if (seg.parent != null) {
			seg.parent.next = null;
		}

		int segLength = seg.end - seg.start;
		if (seg instanceof SilenceSegment) {
			// visibleSegments is not rebuilt until after this loop, so segments freed just above
			// are not shifted.
			for (Segment other : visibleSegments) {
				if (other != seg && other.start >= seg.start) {
					other.start += segLength;
					other.end += segLength;
				}
			}
		}

		rebuildVisible();
		// The segment is also kept in removedSegments.
		removedSegments.add(seg);
	}

	public void reset() {
		allSegments.clear();
		visibleSegments.clear();
		removedSegments.clear();
		waveform.resetHeights();
		maxScroll = waveform.sampleCount;
		updateMaxBound();
		redraw();
		updateView();
	}

	/**
	 * Rebuilds the envelope outline from the visible segments. A level L maps to y = centre - L *
	 * centre + top, so 1 is the top line and 0 the vertical centre, and gaps between segments
	 * return to the top line.
	 */
	public void redraw() {
		int top = (layout.surrounding.getMeasuredHeight() - waveform.getMeasuredHeight()) / 2;
		int width = waveform.getMeasuredWidth();
		trimPath.reset();
		fillPath.reset();
		float offsetY = top;
		fillPath.moveTo(0.0f, offsetY);
		int offset = scrollOrigin + scrollDelta;
		float center = waveform.getMeasuredHeight() / 2.0f;
		int prevRight = 0;
		int controlLeft = 0;
		int controlRight = 0;

		for (Segment seg : visibleSegments) {
			int segLength = seg.getLength();
			if (seg.prev != null) {
				// Segments absorbed into another through prev are not drawn.
				continue;
			}

			// A silence segment is drawn only as a vertical cut line at its start in the trim
			// path.
			if (seg instanceof SilenceSegment) {
				int silenceLeft = waveform.framesToPixels(seg.start) - offset;
				trimPath.moveTo(silenceLeft, offsetY);
				trimPath.lineTo(silenceLeft, waveform.getMeasuredHeight() + top);
			} else if (segLength == 0 || (seg.offset < segLength && seg.trimEnd < segLength)) {
				int left = waveform.framesToPixels(seg.getPlayStart()) - offset;
				// The right edge comes from getTrimmedLength(), used here as a frame position.
				int right = waveform.framesToPixels(seg.getTrimmedLength()) - offset;
				int margin = Envolvente.handleSize * 2;
				// Segments more than two handle sizes off either side of the screen add nothing to
				// the path and do not advance prevRight; a selected one still gets its handle
				// points.
				if (left > width + margin) {
					if (seg == selectedSegment) {
						setControlPoints(left, controlLeft, right, controlRight);
					}
				} else if (right < -margin) {
					if (seg == selectedSegment) {
						setControlPoints(left, controlLeft, right, controlRight);
					}
				} else {
					if (seg instanceof GainSegment) {
						GainSegment gain = (GainSegment) seg;
						controlLeft = (int) (center - gain.gain * center) + top;
						// A gap since the previous segment's right edge is bridged along the top
						// line before the path drops to this segment's level.
						if (left > prevRight) {
							fillPath.lineTo(prevRight, offsetY);
							fillPath.lineTo(left, offsetY);
						}
						fillPath.lineTo(left, controlLeft);
						fillPath.lineTo(right, controlLeft);
						controlRight = controlLeft;
					} else if (seg instanceof SmoothRampSegment) {
						SmoothRampSegment ramp = (SmoothRampSegment) seg;
						controlLeft = (int) (center - ramp.startGain * center) + top;
						controlRight = (int) (center - ramp.endGain * center) + top;
						if (left > prevRight) {
							fillPath.lineTo(prevRight, offsetY);
							fillPath.lineTo(left, offsetY);
						}
						fillPath.lineTo(left, controlLeft);
						// Control points at one third and two thirds of the width, at the end
						// levels, give an S curve that is flat at both ends. Example: left 0 and
						// right 300 put them at x 100 and 200.
						float thirdX = (right - left) / 3.0f;
						fillPath.cubicTo(left + thirdX, controlLeft, right - thirdX, controlRight, right, controlRight);
					} else if (seg instanceof SmoothDecaySegment) {
						SmoothDecaySegment decay = (SmoothDecaySegment) seg;
						controlLeft = (int) (center - decay.startGain * center) + top;
						controlRight = (int) (center - decay.endGain * center) + top;
						if (left > prevRight) {
							fillPath.lineTo(prevRight, offsetY);
							fillPath.lineTo(left, offsetY);
						}
						fillPath.lineTo(left, controlLeft);
						float thirdX = (right - left) / 3.0f;
						fillPath.cubicTo(left + thirdX, controlLeft, right - thirdX, controlRight, right, controlRight);
					} else if (seg instanceof PitchSegment) {
						PitchSegment warp = (PitchSegment) seg;
						// Ramp length is limited to half of the segment
						int fadeFrames = warp.fadeInFrames;
						// For example, with fadeInFrames 44100 and getPlayEnd() 60000, the fade is
						// cut to 30000 frames.
						if (fadeFrames * 2 > seg.getPlayEnd()) {
							fadeFrames = seg.getPlayEnd() / 2;
						}
						// The pitch outline rises from the edge level to the middle level over
						// fadeFrames, stays flat, then falls back to the edge level over the last
						// fadeFrames.
						int cpEnd = waveform.framesToPixels(seg.getPlayStart() + fadeFrames) - offset;
						int controlStartY = (int) (center - warp.edgeGain * center) + top;
						int controlMidY = (int) (center - warp.gain * center) + top;
						if (left > prevRight) {
							fillPath.lineTo(prevRight, offsetY);
							fillPath.lineTo(left, offsetY);
						}
						fillPath.lineTo(left, controlStartY);
						float thirdX = (cpEnd - left) / 3.0f;
						fillPath.cubicTo(left + thirdX, controlStartY, cpEnd - thirdX, controlMidY, cpEnd, controlMidY);
						int cpRestart = waveform.framesToPixels(seg.getTrimmedLength() - fadeFrames) - offset;
						fillPath.lineTo(cpRestart, controlMidY);
						controlRight = (int) (center - warp.edgeGain * center + offsetY);
						thirdX = (right - cpRestart) / 3.0f;
						fillPath.cubicTo(cpRestart + thirdX, controlMidY, right - thirdX, controlRight, right, controlRight);
						// The first handle shows the middle level, which touchListener writes to
						// gain.
						controlLeft = (int) (center - warp.gain * center) + top;
					}

					if (seg == selectedSegment) {
						setControlPoints(left, controlLeft, right, controlRight);
					}
					// Only drawn segments advance prevRight, so the next gap starts from the last
					// drawn edge.
					prevRight = right;
				}
			}
		}

		// The outline is closed along the top line to the view's width.
		if (prevRight < width) {
			fillPath.lineTo(prevRight, offsetY);
			fillPath.lineTo(width, offsetY);
		}
		layout.surrounding.setPath(fillPath);
		layout.surrounding.setTrimPath(trimPath);
		layout.surrounding.setControlPoints(envelopeControls);
	}

	/**
	 * Sets canFollow only while the playhead is strictly inside the view; nothing here clears it.
	 * Example: offset 500, width 400 and playhead 600 give 100, which is inside.
	 */
	public final void checkVisible() {
		int playOffset = currentPlayPos() - getScrollOffset();
		if ((double) playOffset > 0.0 && (double) playOffset < waveform.getWidth()) {
			canFollow = true;
		}
	}

	/**
	 * Returns the scroll limit in pixels.
	 */
	public final int computeMaxScroll() {
		if (editMode == 0) {
			return waveform.sampleCount + 2;
		} else {
			// In other modes the range the other view still has past its scroll origin limits the
			// end. Without a trackEditor the limit is 10000000. The result is capped at the
			// sample count, plus 2.
			int videoOffsetRight = activity.trackEditor != null ? activity.trackEditor.waveform.sampleCount : 10000000;
			int videoRight = activity.trackEditor != null ? activity.trackEditor.scrollOrigin : 0;
			videoOffsetRight = videoOffsetRight - videoRight;
			int sampleCount = waveform.sampleCount;
			int visibleEnd = scrollOrigin + scrollDelta + videoOffsetRight;
			if (visibleEnd > sampleCount) {
				visibleEnd = sampleCount;
			}
			// Example: the other view has 5000 samples with its origin at 1000, leaving 4000; this
			// origin plus delta of 200 gives 4200, capped at this view's 3000 samples, so the
			// result is 3002.
			return (visibleEnd > sampleCount) ? sampleCount + 2 : visibleEnd + 2;
		}
	}

	public int currentPlayPos() {
		return waveform.getPlaybackPos();
	}

	public int getScrollOffset() {
		return scrollOrigin + scrollDelta;
	}

	/**
	 * Ends a touch on the waveform: the playhead is let go and follow eligibility is checked again.
	 */
	public void finishTouch() {
		draggingPlayhead = false;
		checkVisible();
	}

	/**
	 * Pauses the player's AudioTrack only while it plays, but the editor's playing flag is cleared
	 * in every case.
	 */
	public synchronized void pausePlayback() {
		if (player != null && player.isPlaying()) {
			AudioPlayer trackPlayer = player;
			if (trackPlayer.isPlaying()) {
				trackPlayer.track.pause();
				trackPlayer.playing = false;
			}
		}
		playing = false;
	}

	/**
	 * Clears the selection start; updateMaxBound then sets the end. focusCenter is -1 afterwards,
	 * so createSegment falls back to the segment midpoint.
	 */
	public void resetEdit() {
		selStart = 0;
		updateMaxBound();
		layout.startMarker.setVisibility(View.GONE);
		layout.endMarker.setVisibility(View.GONE);
		layout.waveform.showSelection = false;
		updateView();
		focusCenter = -1;
	}

	/**
	 * Toggles playback: a second call while playing pauses instead.
	 */
	public final synchronized void startPlayback() {
		if (playing) {
			pausePlayback();
			return;
		}
		if (player == null) return;
		player.listener = new PlaybackEvents(this) {
			@Override
			public void onPlaybackComplete() {

			}
		};

		final AudioPlayer trackPlayer = player;
		// The start position is read now, before any wait on a worker thread.
		final int offset = seekLevel;

		final AudioPlayer.ProgressListener listener = new AudioPlayer.ProgressListener() {

			@Override
			public void onReady() {
				playing = true;
				AudioPlayer current = player;
				if (!current.isPlaying()) {
					current.playing = true;
					// The track is flushed before play so that no stale samples are heard.
					current.track.flush();
					boolean started = true;
					try {
						current.track.play();
					} catch (Exception e) {
						Toast.makeText(activity, com.dranolio.quicksongeditor.R.string.something_went_wrong, Toast.LENGTH_LONG).show();
						started = false;
					}
					// The writer thread that feeds the track is started only when play() did not
					// throw.
					if (started) {
						current.writerThread = new PlaybackThread(current);
						current.writerThread.start();
					}
				}
				canFollow = true;
				// A pending seek recentres the view and switches updateView to continuous
				// following.
				if (resumeAfterSeek) {
					resumeAfterSeek = false;
					centerOnPlayhead();
					scrolledWhilePlaying = true;
				}
				updateView();
			}
		};

		// The player is stopped before the seek, whether the seek runs here or later on the worker
		// thread.
		trackPlayer.stopPlayback();
		if (!trackPlayer.source.isBusy()) {
			trackPlayer.seekTo(offset);
			listener.onReady();
		} else {
			// Seek and start once the source is idle
			Handler handler = new Handler();
			new Thread(new DelayedStartTask(trackPlayer, handler, offset, listener)).start();
		}
	}

	/**
	 * Drops the project's buffers and releases the player's AudioTrack, setting it to null.
	 */
	public void release() {
		if (project != null) {
			project.bufferA = null;
			project.bufferB = null;
			project.activeBuffer = null;
			project.rawBuffer = null;
		}
		if (player != null) {
			player.stopPlayback();
			player.track.release();
			player.track = null;
			player.sampleBuffer = null;
		}
	}

	public final void clearControlPoints() {
		envelopeControls = null;
		layout.surrounding.setControlPoints(null);
		layout.surrounding.setSelected(false);
	}

	/**
	 * Refills the region of every visible non-silence segment.
	 */
	public void unloadSegments() {
		for (Segment seg : visibleSegments) {
			if (!(seg instanceof SilenceSegment)) {
				waveform.fillRegionHeights(seg);
			}
		}
	}

	/**
	 * Refills regions of segments whose start or end lies in the visible frame window [left, left
	 * + width). A segment covering the whole window with both ends outside it is not included.
	 */
	public final void unloadOffscreen() {
		int left = scrollOrigin + scrollDelta;
		int lowerBound = waveform.pixelsToFrames(left);
		int rightVal = waveform.getMeasuredWidth() + left;
		int upperBound = waveform.pixelsToFrames(rightVal);
		for (Segment seg : visibleSegments) {
			if (seg instanceof SilenceSegment) {
				continue;
			}
			if ((seg.start >= lowerBound && seg.start < upperBound)
					|| (seg.end >= lowerBound && seg.end < upperBound)) {
				waveform.fillRegionHeights(seg);
			}
		}
	}

	/**
	 * Applies one step of the OverScroller; computeScrollOffset returns false once the scroll has
	 * finished.
	 */
	public final void onScrollStep() {
		if (scroller.computeScrollOffset()) {
			int newX = scroller.getCurrX();
			if (editMode == 0) {
				scrollOrigin = newX;
				if (positionListener != null) {
					positionListener.onScrollPosition(newX);
				}
			} else {
				// Other modes keep scrollOrigin fixed and store the scroll as a delta from it.
				scrollDelta = newX - scrollOrigin;
				if (hostCallback != null) {
					waveform.pixelsToFrames(scrollDelta);
				}
			}
			updateMaxBound();
			if (selectedSegment != null) {
				// A selected segment is resized to the selection pixels, which now map to other
				// frames.
				applySelection();
			}
			updateView();
			redraw();
		} else {
			// When the scroll ends, scrolling is cleared and follow eligibility is checked again.
			scrolling = false;
			checkVisible();
		}
	}

	/**
	 * Visible means neither replaced by a copy (next) nor absorbed (prev); Collections.sort uses
	 * the segments' natural order.
	 */
	public final void rebuildVisible() {
		visibleSegments.clear();
		for (Segment seg : allSegments) {
			if (seg.next == null && seg.prev == null) {
				visibleSegments.add(seg);
			}
		}
		Collections.sort(visibleSegments);
	}

	/**
	 * Stores in animStart the offset followPlayback eases out. Example: playhead 1200, offset 600
	 * and half width 300 give a view middle of 900 and animStart 300. followPlayback then starts
	 * at 1200 - 300 - 300 = 600, the current origin, and slides to 900.
	 */
	public final void centerOnPlayhead() {
		int playPx = waveform.millisToPixels(player.getCurrentPositionMs());
		int half = waveform.getWidth() / 2;
		int viewEnd = half + getScrollOffset();
		if (viewEnd > maxScroll) {
			animStart = playPx - maxScroll;
		} else {
			animStart = playPx - viewEnd;
		}
		// With the playhead left of the half width, follow mode instead eases the current offset
		// down to 0.
		if (playPx < half) {
			followPlayhead = true;
			animStart = getScrollOffset();
		} else {
			followPlayhead = false;
		}

		animStartTime = System.currentTimeMillis();
		animating = true;
	}

	/**
	 * Syncs playhead, time display, auto-scroll, markers and the waveform's selection and offset
	 * with the current state.
	 */
	public final synchronized void updateView() {
		float playbackSeconds;
		int playPx;

		if (playing) {
			int positionMs = player.getCurrentPositionMs();
			playbackSeconds = positionMs / 1000.0f;
			if (playbackSeconds >= this.seekTarget) {
				int newPlaybackPos = waveform.millisToPixels(positionMs);
				waveform.setPlayback(newPlaybackPos);
				// Looping toggles the host's play/pause once the playhead reaches the selection
				// end. This needs a host and the activity's trackEditor.
				if (loopEnabled && newPlaybackPos >= selEnd && hostCallback != null) {
					EditionFragment fragment = ((EditorHandle) hostCallback).owner;
					if (fragment.mainActivity.trackEditor != null) {
						fragment.playerController.togglePlayPause();
					}
				}
				if (zoomCallback != null) {
					PlayerControls controls = ((ZoomHost) zoomCallback).owner;
					controls.position = playbackSeconds;
					controls.updateCurrentTime();
					controls.updateSlider();
				}
				// Before the first centring, the view waits until the playhead passes three
				// quarters of the width, for example 600 of 800 px, and only while canFollow is
				// set.
				if (autoScroll) {
					if (scrolledWhilePlaying) {
						followPlayback(newPlaybackPos);
					} else {
						int lastRight = newPlaybackPos - getScrollOffset();
						int w = waveform.getWidth();
						if (lastRight > w - (w / 4) && canFollow) {
							centerOnPlayhead();
							scrolledWhilePlaying = true;
						}
					}
				}
				if (positionListener != null) {
					positionListener.onPlayPosition(newPlaybackPos);
				}
			}
		}

		// One-shot report of the playhead position, even when not playing.
		if (pendingUpdate) {
			pendingUpdate = false;
			if (positionListener != null) {
				positionListener.onPlayPosition(waveform.getPlaybackPos());
			}
		}

		layoutMarkers();
		// The variable holds the view offset, clamped to 0..maxScroll, for the waveform.
		playPx = scrollOrigin + scrollDelta;
		if (playPx < 0) {
			playPx = 0;
		} else if (playPx > maxScroll) {
			playPx = maxScroll;
		}
		waveform.start = selStart;
		waveform.end = selEnd;
		waveform.offset = playPx;
		waveform.invalidate();
	}

	/**
	 * Sets waveform.trimEnd and keeps the selection within it.
	 */
	public void updateMaxBound() {
		int end;

		if (editMode == 0) {
			// In mode 0 an existing selection keeps its end; without one the end becomes the full
			// sample count.
			if (selectedSegment == null) {
				selEnd = waveform.sampleCount;
			}
			end = waveform.sampleCount;
		} else {
			int videoMax = activity.trackEditor != null ? activity.trackEditor.waveform.sampleCount : 10000000;
			int videoOrigin = activity.trackEditor != null ? activity.trackEditor.scrollOrigin : 0;
			int videoEnd = videoMax - videoOrigin;
			int sampleCount = waveform.sampleCount;
			int candidate = scrollOrigin + scrollDelta + videoEnd;

			if (selectedSegment != null) {
				// Same bound as computeMaxScroll without the +2. With a selection, selEnd is only
				// capped at maxScroll; without one, selEnd becomes the bound.
				end = candidate <= sampleCount ? candidate : sampleCount;
				if (selEnd > maxScroll) {
					selEnd = maxScroll;
				}
			} else {
				end = candidate <= sampleCount ? candidate : sampleCount;
				selEnd = end;
			}

			// selStart never ends past selEnd; mode 0 does not clamp it.
			if (selStart > selEnd) {
				selStart = selEnd;
			}
		}

		waveform.trimEnd = end;
	}

	/**
	 * Centres each marker view on its selection edge. Example: selStart 500, view offset 200 and
	 * marker width 40 give a left margin of 280.
	 */
	public final void layoutMarkers() {
		int startW = layout.startMarker.getParamWidth();
		int endW = layout.endMarker.getParamWidth();

		int reference = scrollOrigin + scrollDelta;
		int startPixelOffset = selStart - reference;
		int endPixelOffset =  selEnd - reference;
		startPixelOffset -= startW / 2;
		endPixelOffset -= endW / 2;
		FrameLayout.LayoutParams startLp = (FrameLayout.LayoutParams) layout.startMarker.getLayoutParams();
		FrameLayout.LayoutParams endLp = (FrameLayout.LayoutParams) layout.endMarker.getLayoutParams();

		// Both margins are set only when the start marker has layout params.
		if (startLp != null) {
			startLp.leftMargin = startPixelOffset;
			endLp.leftMargin = endPixelOffset;
			layout.startMarker.requestLayout();
			layout.endMarker.requestLayout();
		}
	}

	/**
	 * Makes an editable copy of seg: the copy becomes the selection and seg.next points to it, so
	 * rebuildVisible hides the original and shows the copy.
	 */
	public final void addSegment(Segment seg, int start) {
		Segment copy = seg.copy();
		allSegments.add(copy);
		selectedSegment = copy;
		seg.next = copy;
		copy.parent = seg;
		rebuildVisible();
		redraw();
		layout.surrounding.setSelected(true);
		// A looped segment collapses to one frame at start. This runs after redraw, so the path
		// shows the old bounds until the next redraw.
		if (selectedSegment.looped) {
			selectedSegment.start = start;
			selectedSegment.end = start + 1;
		}
		selStart = waveform.framesToPixels(selectedSegment.start);
		selEnd = waveform.framesToPixels(selectedSegment.end);
		focusCenter = (selectedSegment.start + selectedSegment.end) / 2;
	}

	/**
	 * Writes the selection pixels back into the selected segment's frames and trims neighbours
	 * that overlap it. The old region is refilled first, while the segment still holds its
	 * previous bounds.
	 */
	public final void applySelection() {
		waveform.fillRegionHeights(selectedSegment);
		int segStart = waveform.pixelsToFrames(selStart);
		int segEnd = waveform.pixelsToFrames(selEnd);

		// Frames are clamped to 0..project.totalFrames.
		if (segStart < 0) {
			segStart = 0;
		}
		if (segEnd > project.totalFrames) {
			segEnd = project.totalFrames;
		}

		selectedSegment.start = segStart;
		selectedSegment.end = segEnd;
		Segment selected = selectedSegment;
		Iterator<Segment> iterator = visibleSegments.iterator();

		while (iterator.hasNext()) {
			Segment seg = iterator.next();
			if (seg == selected) {
				continue;
			}

			if (seg instanceof SilenceSegment) {
				// A silence segment starting inside the selection is hidden entirely by an offset
				// of its full length; any other silence gets offset 0.
				if (seg.start >= selected.start && seg.start < selected.end) {
					seg.offset = seg.getLength();
				} else {
					seg.offset = 0;
				}
			} else if (seg.start < focusCenter) {
				// Neighbours starting before focusCenter lose their overlap with the selection
				// start. Example: end 5000 and segStart 4000 pass 1000 as setTrim's second
				// argument; 0 when they do not overlap.
				int trimLeft = seg.end - segStart;
				if (trimLeft < 0) {
					trimLeft = 0;
				}
				seg.setTrim(0, trimLeft);
			} else {
				if (seg.start > focusCenter) {
					// Neighbours starting after focusCenter pass their overlap with the selection
					// end as the first argument; a segment starting exactly at focusCenter is left
					// untouched.
					int trimRight = segEnd - seg.start;
					if (trimRight < 0) {
						trimRight = 0;
					}
					seg.setTrim(trimRight, 0);
				}
			}
		}

		reloadVisible();
		redraw();
	}

	/**
	 * Returns the segment's length plus, recursively, the lengths of silence segments absorbed
	 * into it through prev. Example: a 1000-frame segment with one absorbed 500-frame silence
	 * gives 1500.
	 */
	public final int totalLength(Segment seg) {
		int total = 0;
		for (Segment other : allSegments) {
			if (other instanceof SilenceSegment) {
				if (other.prev == seg) {
					total += totalLength(other);
				}
			}
		}
		return total + seg.getLength();
	}

	/**
	 * Creates a segment over the selection: 0 ramp, 1 gain, 2 decay, 3 pitch, 4 silence. A
	 * selected segment of another type is replaced, and its levels are carried over.
	 */
	public void createSegment(int type) {
		Segment parentSeg = null;
		float startMul = 0.0f;
		float endMul;
		if (type == 0) {
			endMul = 1.0f;
		} else {
			startMul = 1.0f;
			endMul = 0.0f;
		}
		float level;
		int savedStart = 0;
		boolean reuse;
		if (selectedSegment != null) {
			// Asking for the selected segment's own type only toggles the envelope panel.
			if (type == selectedSegment.getType()) {
				if (layout.surrounding.expanded) {
					hideEnvelope(true);
				} else {
					showEnvelope(true);
				}
				return;
			}
			Segment sourceSeg = selectedSegment;
			// Carry the current levels over to the new envelope type
			if (sourceSeg instanceof SmoothRampSegment) {
				SmoothRampSegment ramp = (SmoothRampSegment) sourceSeg;
				// Ramp and decay swap their end levels when converted. Example: a ramp of 0.2 to
				// 0.8 becomes a decay of 0.8 to 0.2.
				if (type == 2) {
					startMul = ramp.endGain;
					endMul = ramp.startGain;
				} else {
					startMul = ramp.startGain;
					endMul = ramp.endGain;
				}
				level = 1.0f;
			} else if (sourceSeg instanceof SmoothDecaySegment) {
				SmoothDecaySegment decay = (SmoothDecaySegment) sourceSeg;
				if (type == 0) {
					startMul = decay.endGain;
					endMul = decay.startGain;
				} else {
					startMul = decay.startGain;
					endMul = decay.endGain;
				}
				level = 1.0f;
			} else if (sourceSeg instanceof GainSegment) {
				level = ((GainSegment) sourceSeg).gain;
			} else if (sourceSeg instanceof PitchSegment) {
				level = ((PitchSegment) sourceSeg).gain;
			} else {
				level = 1.0f;
			}

			// The replaced segment's parent link is cut here and pointed at the replacement
			// further down, so the original stays hidden.
			parentSeg = sourceSeg.parent;
			if (parentSeg != null) {
				parentSeg.next = null;
			}

			waveform.fillRegionHeights(sourceSeg);
			allSegments.remove(sourceSeg);
			rebuildVisible();
			selectedSegment = null;
			reuse = true;
		} else {
			level = 1.0f;
			reuse = false;
		}

		if (type == 0) {
			int startFrame = waveform.pixelsToFrames(selStart);
			int endFrame = waveform.pixelsToFrames(selEnd);
			SmoothRampSegment ramp = new SmoothRampSegment(startFrame, endFrame, startMul, endMul);
			allSegments.add(ramp);
			waveform.applyRegion(ramp);
			waveform.invalidate();
		} else if (type == 1) {
			int startFrame = waveform.pixelsToFrames(selStart);
			int endFrame = waveform.pixelsToFrames(selEnd);
			GainSegment gain = new GainSegment(startFrame, endFrame, level);
			allSegments.add(gain);
			waveform.applyRegion(gain);
			waveform.invalidate();
		} else if (type == 2) {
			int startFrame = waveform.pixelsToFrames(selStart);
			int endFrame = waveform.pixelsToFrames(selEnd);
			SmoothDecaySegment decay = new SmoothDecaySegment(startFrame, endFrame, startMul, endMul);
			allSegments.add(decay);
			waveform.applyRegion(decay);
			waveform.invalidate();
		} else if (type == 3) {
			int startFrame = waveform.pixelsToFrames(selStart);
			int endFrame = waveform.pixelsToFrames(selEnd);
			PitchSegment pitch = new PitchSegment(startFrame, endFrame, level, 1.0f);
			allSegments.add(pitch);
			waveform.applyRegion(pitch);
			waveform.invalidate();
		} else if (type == 4) {
			int startFrame = waveform.pixelsToFrames(selStart);
			int endFrame = waveform.pixelsToFrames(selEnd);
			SilenceSegment silence = new SilenceSegment(startFrame, endFrame);
			allSegments.add(silence);
			waveform.applyRegion(silence);
			waveform.invalidate();
		}

		// The new segment is the last one in allSegments, since each branch appends.
		Segment created = allSegments.get(allSegments.size() - 1);
		selectedSegment = created;
		if (focusCenter != -1) {
			created.cutPoint = focusCenter;
		} else {
			created.cutPoint = (created.start + created.end) / 2;
		}

		layout.surrounding.setSelected(true);
		if (reuse) {
			// Sort the replacement at the old focus position, then restore its start
			savedStart = selectedSegment.start;
			selectedSegment.start = focusCenter;
		}

		if (parentSeg != null) {
			parentSeg.next = selectedSegment;
			selectedSegment.parent = parentSeg;
		}

		rebuildVisible();
		if (reuse) {
			selectedSegment.start = savedStart;
		}

		showEnvelope(true);
		redraw();
		updateView();
	}

	/**
	 * Places the selected segment's handles from its drawn edges: ramp and decay get one at each
	 * end, gain one at the horizontal middle, and pitch one at the middle (its level) and one at
	 * the right end. Other types leave the array unchanged.
	 */
	public final void setControlPoints(int startX, int startY, int endX, int endY) {
		int type = selectedSegment.getType();
		switch (type) {
			case 0:
			case 2: {
				if (envelopeControls == null || envelopeControls.length < 4) {
					envelopeControls = new int[4];
				}

				envelopeControls[0] = startX;
				envelopeControls[1] = startY;
				envelopeControls[2] = endX;
				envelopeControls[3] = endY;
				break;
			}

			case 1: {
				// Gain reallocates when the array is longer than two, the others when it is
				// shorter than four.
				if (envelopeControls == null || envelopeControls.length > 2) {
					envelopeControls = new int[2];
				}

				envelopeControls[0] = (startX + endX) / 2;
				envelopeControls[1] = startY;
				break;
			}

			case 3: {
				if (envelopeControls == null || envelopeControls.length < 4) {
					envelopeControls = new int[4];
				}

				envelopeControls[0] = (startX + endX) / 2;
				envelopeControls[1] = startY;
				envelopeControls[2] = endX;
				envelopeControls[3] = endY;
				break;
			}
		}
	}

	/**
	 * Same visible frame window as unloadOffscreen, but each matching segment is refilled and then
	 * applied again.
	 */
	public void reloadVisible() {
		int scrollStartPixel = scrollOrigin + scrollDelta;
		int startFrame = waveform.pixelsToFrames(scrollStartPixel);
		int endPixel = waveform.getMeasuredWidth() + scrollStartPixel;
		int endFrame = waveform.pixelsToFrames(endPixel);
		Iterator<Segment> segIter = visibleSegments.iterator();
		while (segIter.hasNext()) {
			Segment seg = segIter.next();

			if (seg instanceof SilenceSegment) {
				continue;
			}

			if (seg.start >= startFrame && seg.start < endFrame
					|| seg.end >= startFrame && seg.end < endFrame) {
				waveform.fillRegionHeights(seg);
				waveform.applyRegion(seg);
			}
		}
	}

	/**
	 * Inserts a segment that removes time. Segments inside its range are absorbed through prev,
	 * and later unlinked segments shift left by its length. Example: inserting 500 frames at 1000
	 * moves a segment at 3000 to 2500.
	 */
	public final void insertSegment(Segment segment) {
		int length = segment.getLength();
		Iterator<Segment> iterator = visibleSegments.iterator();
		while (iterator.hasNext()) {
			Segment other = iterator.next();
			if (other instanceof SilenceSegment) {
				if (other.start >= segment.start && other.start <= segment.end) {
					other.prev = segment;
				}
			} else {
				if (other.start >= segment.getMinStart() && other.end <= segment.getMaxEnd()) {
					other.prev = segment;
				}
			}

			// Runs after the absorb test, so a segment absorbed in this pass is not shifted.
			if (other.next == null && other.prev == null && other.start >= segment.start) {
				other.start -= length;
				other.end -= length;
			}
		}
		waveform.applyRegion(segment);
		allSegments.add(segment);
		rebuildVisible();
		reattachAll();
		redraw();
		maxScroll = waveform.sampleCount;
		// The selection and markers are reset because the frame positions have changed.
		selStart = 0;
		updateMaxBound();
		layout.startMarker.setVisibility(View.GONE);
		layout.endMarker.setVisibility(View.GONE);
		updateView();
	}

	public void reattachAll() {
		Iterator<Segment> iterator = visibleSegments.iterator();
		while (iterator.hasNext()) {
			Segment seg = iterator.next();

			if (!(seg instanceof SilenceSegment)) {
				waveform.applyRegion(seg);
			}
		}
	}

	/**
	 * Silence goes through insertSegment. Other segments absorb the visible non-silence segments
	 * whose start and end both lie in [getMinStart, getMaxEnd), and relink the parent so it is
	 * hidden. No region is applied and no redraw is done here.
	 */
	public final void attachSegment(Segment segment) {
		if (segment instanceof SilenceSegment) {
			insertSegment(segment);
			return;
		}
		Iterator<Segment> iterator = visibleSegments.iterator();
		while (iterator.hasNext()) {
			Segment other = iterator.next();

			if (other instanceof SilenceSegment)
				continue;

			if (other.start >= segment.getMinStart() && other.start < segment.getMaxEnd()) {
				if (other.end >= segment.getMinStart() && other.end < segment.getMaxEnd()) {
					other.prev = segment;
				}
			}
		}

		if (segment.parent != null) {
			segment.parent.next = segment;
		}
		allSegments.add(segment);
		rebuildVisible();
	}

	/**
	 * Applies each silence segment at the bounds expandGroup saved in fadeIn and fadeOut, then
	 * restores its current bounds.
	 */
	public void refreshAll() {
		for (Segment seg : allSegments) {
			if (seg instanceof SilenceSegment) {
				int savedStart = seg.start;
				int savedEnd = seg.end;
				seg.start = seg.fadeIn;
				seg.end = seg.fadeOut;
				waveform.applyRegion(seg);
				seg.start = savedStart;
				seg.end = savedEnd;
			}
		}
		maxScroll = waveform.sampleCount;
	}

	public final Segment segmentAt(int x) {
		float zoom = waveform.zoomFactor;
		// Example: samplesPerUnit 441, zoom 1 and x 100 give frame 44100. No scroll offset is
		// added here.
		int posInFrames = (int) (x * waveform.samplesPerUnit / zoom);
		Iterator it = visibleSegments.iterator();

		Segment seg;
		do {
			if (!it.hasNext()) {
				return null;
			}

			seg = (Segment) it.next();
		} while (seg instanceof SilenceSegment || posInFrames < seg.start || posInFrames >= seg.end);
		// The first non-silence visible segment in sorted order with start <= frame < end; null
		// when none matches.
		return seg;
	}

	/**
	 * Splits partially trimmed visible segments into trimmed copies and
	 * moves the given segment behind them.
	 */
	public final void expandGroup(Segment segment, boolean filterLooped) {
		ArrayList<Segment> expandedList = new ArrayList<Segment>();
		// Saves the segment's bounds for refreshAll.
		segment.fadeIn = segment.start;
		segment.fadeOut = segment.end;
		int lowestIndex = allSegments.size();
		Iterator<Segment> iterator = visibleSegments.iterator();

		while (iterator.hasNext()) {
			Segment current = iterator.next();
			if (current.offset == 0 && current.trimEnd == 0) {
				continue;
			}

			int currentLength = current.getLength();
			// A fully trimmed segment is absorbed. A silence segment instead gets its offset
			// cleared, and is absorbed only when filterLooped is set.
			if (current.offset + current.trimEnd >= currentLength) {
				if (!(current instanceof SilenceSegment)) {
					current.prev = segment;
				} else {
					current.offset = 0;
					if (filterLooped) {
						current.prev = segment;
					}
				}
			} else {
				Segment trimmedCopy = current.copy();
				trimmedCopy.parent = current;
				trimmedCopy.start = current.getPlayStart();
				trimmedCopy.end = current.getTrimmedLength();
				trimmedCopy.offset = 0;
				trimmedCopy.trimEnd = 0;
				// Copies and the moved segment get the former size of allSegments as mark.
				trimmedCopy.mark = lowestIndex;
				expandedList.add(trimmedCopy);
				current.next = trimmedCopy;
				current.offset = current.trimEnd = 0;
			}
		}

		if (expandedList.size() > 0) {
			// The segment is moved after the new copies, so it ends up last in allSegments.
			Segment ref = allSegments.remove(allSegments.indexOf(segment));
			allSegments.addAll(expandedList);
			allSegments.add(ref);
			ref.mark = lowestIndex;
		}

		rebuildVisible();
	}

	public void showEnvelope(boolean animated) {
		Envolvente env = layout.surrounding;
		env.expanded = true;
		env.slideOffset = 0;
		env.animated = animated;
		env.animStartTime = System.currentTimeMillis();
		env.invalidate();
	}

	public void hideEnvelope(boolean animated) {
		Envolvente env = layout.surrounding;
		env.expanded = false;
		// A hide without animation puts the panel one handle size off at once.
		env.slideOffset = animated ? 0 : -Envolvente.handleSize;
		env.animated = animated;
		env.animStartTime = System.currentTimeMillis();
		env.invalidate();
	}

	/**
	 * Converts the seconds to pixels, restarts from 0 when that is past maxScroll, stores the
	 * start in milliseconds and calls startPlayback, which pauses instead if playback is already
	 * running.
	 */
	public void seekToLevel(float targetSec) {
		seekTarget = targetSec;
		int targetPx = waveform.secondsToPixels((double) targetSec);
		if (targetPx >= maxScroll) {
			targetPx = 0;
		}

		seekLevel = waveform.pixelsToMillis(targetPx);
		if (targetPx < selStart) {
			waveform.pixelsToMillis(selStart);
		} else if (targetPx > selEnd) {
			waveform.pixelsToMillis(maxScroll);
		} else {
			waveform.pixelsToMillis(selEnd);
		}

		startPlayback();
	}

	public void deleteSelection() {
		if (selectedSegment != null) {
			Iterator<Segment> iterator = visibleSegments.iterator();
			while (iterator.hasNext()) {
				Segment seg = iterator.next();
				// All trims applySelection set are cleared before the selection goes.
				seg.offset = seg.trimEnd = 0;
			}
			Segment deletedSeg = selectedSegment;
			if (deletedSeg.parent != null) {
				// The parent loses its next link, so it becomes visible again.
				deletedSeg.parent.next = null;
			}
			waveform.fillRegionHeights(deletedSeg);
			allSegments.remove(deletedSeg);
			rebuildVisible();
			reloadVisible();
			redraw();
			selectedSegment = null;
		}
		// Handles are cleared even when nothing was selected.
		clearControlPoints();
	}

	/**
	 * Loads the waveform on a background thread, then binds the editor to the host on the UI
	 * thread. The adapter argument is not stored.
	 */
	public static class LoadTask extends AsyncTask {
		public TrackEditor owner;

		public LoadTask(TrackEditor editor, ListenerAdapter adapter) {
			owner = editor;
		}

		@Override
		public Object doInBackground(Object[] params) {
			// The sound load and height computation run off the UI thread; scroll and selection
			// then restart at 0.
			owner.waveform.loadSoundFile(owner.project, owner.zoomLevel);
			owner.waveform.setTextScale(owner.density);
			WaveformView view = owner.waveform;
			view.computeHeights(view.getMeasuredHeight());
			owner.maxScroll = owner.waveform.sampleCount;
			owner.seekLevel = 0;
			owner.scrollOrigin = 0;
			owner.zoomLevel = owner.waveform.getZoomLevel();
			owner.selStart = owner.waveform.secondsToPixels(0.0);
			owner.updateMaxBound();
			int limit = owner.computeMaxScroll();
			// The selection end is capped at the scroll limit.
			if (owner.selEnd > limit) {
				owner.selEnd = limit;
			}

			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread runs the task at once.
			owner.activity.runOnUiThread(new HideViewTask(owner));
			owner.waveform.setListener(owner);
			owner.waveform.invalidate();
			owner.updateView();

			HostCallback hostRef = owner.hostCallback;
			if (hostRef != null) {
				EditorHandle handle = (EditorHandle) hostRef;
				EditionFragment fragment = handle.owner;
				// Assumes that with a host set, the activity's trackEditor exists. The first
				// audio item is marked loaded and the player controls are bound to it.
				fragment.processing = false;
				fragment.mainActivity.audioItems.get(0).checked = true;
				fragment.mainActivity.trackEditor.redraw();
				fragment.mainActivity.trackEditor.editorState = new EditorListener(fragment);
				fragment.playerController.bindPlayer(fragment.mainActivity.trackEditor);
				fragment.updatePlayerControls();
			}
		}

		@Override
		public void onPreExecute() {
		}
	}
}
