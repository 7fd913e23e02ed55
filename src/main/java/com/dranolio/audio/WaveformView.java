/*
 * Renders a zoomable audio waveform as one vertical line per pixel column, with second grid lines,
 * m:ss timecodes, a playhead, trim and selection shading. It also turns touch gestures into
 * playhead drags, scrolls, flings and tap-to-seek on the TrackEditor held as its listener.
 * loadSoundFile normalizes the source's decoded values into amplitudes between 0 and 1,
 * rebuildZoomedAmplitudes resamples them into one value per column for the zoom level, and
 * computeHeights scales those to half the view height, which onDraw reads from column offset
 * onward. Loading, zooming and text scaling drop the cached arrays, and drawing or the hill scans
 * rebuild them lazily. The unit conversions rely on sampleRate, samplesPerUnit and zoomFactor,
 * which loadSoundFile sets.
 */
package com.dranolio.audio;

import app.util.AppUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.audio.AudioSampleSource;
import app.audio.TrackEditor;
import app.audio2.PlayerControls;
import app.audio.segment.PitchSegment;
import app.audio.segment.Segment;
import app.audio.segment.SilenceSegment;
import app.edition.EditionFragment;
import app.edition.EditorListener;
import app.common.ParcelHelper;

import com.dranolio.quicksongeditor.R;

import java.util.ArrayList;

public class WaveformView extends View {

  /**
   * Each constructor forwards to the matching View constructor and then runs init, so paints, the
   * gesture detector and the empty waveform state exist however the view is created.
   */
  public WaveformView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * The four-argument View constructor exists only from API 21, hence the target annotation; init
   * runs the same way.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public WaveformView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  public WaveformView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * Views built in code have no XML attributes, so init gets null and keeps the default colors.
   */
  public WaveformView(Context context) {
    super(context);
    init(context, null);
  }

  /**
   * Converts the playhead knob size to pixels, reads colors from the SoundTrack styleable when
   * attributes are given, builds the paints, installs the gesture listener and resets the waveform
   * state to nothing loaded.
   */
  public final void init(Context context, AttributeSet attrs) {
    // Multiplying by density turns 8 dp into pixels, e.g. 16 px at density 2.0; onDraw uses it as
    // the round stroke width of the playhead knob.
    indicatorWidth = (int)(8 * context.getResources().getDisplayMetrics().density);
    
    setFocusable(false);

    // Defaults
    int gridColor = 0x66ffffff;
    int markerColor = 0xffffff00;
    int selectionColor;

    // Styled attributes override the defaults; the else branch still has to assign selectionColor,
    // because Java requires it to be definitely assigned before overlayPaint uses it.
    if (attrs != null) {
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SoundTrack, 0, 0);
      try {
        gridColor = a.getColor(R.styleable.SoundTrack_trackGrid, 0x66ffffff);
        a.getColor(R.styleable.SoundTrack_trackWave, 0xff33b5e5);
        markerColor = a.getColor(R.styleable.SoundTrack_trackMarker, 0xffffff00);
        selectionColor = a.getColor(R.styleable.SoundTrack_trackSelection, 0xffffff00);
      }
      finally {
        // Recycling in finally returns the TypedArray even if a color lookup throws.
        a.recycle();
      }
    } else {
      selectionColor = 0xffffff00;
    }

    gridPaint = new Paint();
    gridPaint.setAntiAlias(false);
    gridPaint.setColor(gridColor);

    dimPaint = new Paint();
    dimPaint.setAntiAlias(false);
    dimPaint.setColor(0x33000000);

    waveformPaint = new Paint();
    waveformPaint.setAntiAlias(false);
    waveformPaint.setColor(AppUtils.getColor(context, R.color.waveform_selected));
    backgroundColor = AppUtils.getColor(context, R.color.track_bg_color1);

    markerPaint = new Paint();
    markerPaint.setAntiAlias(false);
    markerPaint.setColor(markerColor);

    overlayPaint = new Paint();
    overlayPaint.setStyle(Paint.Style.FILL);
    overlayPaint.setAntiAlias(false);
    // onDraw sets its own color on overlayPaint before each rectangle, so this first color is
    // replaced on every draw.
    overlayPaint.setColor(selectionColor);

    selectionPaint = new Paint();
    selectionPaint.setAntiAlias(true);
    selectionPaint.setStrokeWidth(1.5f);
    // Dashes of 3 px on and 2 px off, used for the two selection borders in onDraw.
    selectionPaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
    selectionPaint.setColor(AppUtils.getColor(context, R.color.selection_border));

    indicatorPaint = new Paint();
    indicatorPaint.setAntiAlias(false);
    indicatorPaint.setColor(AppUtils.getColor(context, R.color.playback_indicator));

    timecodePaint = new Paint();
    // Base size 12; setTextScale multiplies it, and onDraw uses the same 12 * textScale as the
    // label baseline.
    timecodePaint.setTextSize(12);
    timecodePaint.setAntiAlias(true);
    timecodePaint.setColor(AppUtils.getColor(context, R.color.timecode));
    timecodePaint.setShadowLayer(2, 1, 1, AppUtils.getColor(context, R.color.timecode_shadow));

    // The handlers cast listener to TrackEditor; onTouchEvent feeds this detector only once a
    // listener is set.
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {


      // Snapshots playhead, scroll and selection at touch-down so onScroll can work from total
      // finger travel; returning true makes the detector deliver the rest of the gesture.
      @Override
      public boolean onDown(MotionEvent e) {
        // touchX is the running finger x that onScroll advances by each reported distance.
        touchX = e.getX();
        TrackEditor editor = (TrackEditor) listener;
        float x = e.getX();
        float y = e.getY();
        // A new touch stops any fling in progress, so the content stays where the finger lands.
        if (editor.scrolling) {
          editor.scrolling = false;
          editor.scroller.forceFinished(true);
        }
        // Example: playhead column 500, scroll offset 200 and thresholdPx 40 put the playhead at
        // screen x 300, so a touch at x 320 grabs it if it is also within 40 px of mid-height,
        // where the knob is drawn.
        int touchPos = (int) x;
        // the touch grabs the playhead when it is close to its handle
        editor.draggingPlayhead =
          Math.abs(editor.waveform.getPlaybackPos() - editor.getScrollOffset() - touchPos) < editor.thresholdPx
            && Math.abs(editor.waveform.getHeight() / 2 - (int) y) < editor.thresholdPx
            && editor.editorState != null;
        // A grabbed playhead pauses playback for the drag, and fling or ACTION_UP resumes it;
        // otherwise the host only records whether it was playing, so a tap can restart playback at
        // the tapped time.
        if (editor.draggingPlayhead) {
          TrackEditor.DoneListener playheadListener = editor.editorState;
          editor.currentPlayPos();
          ((EditorListener) playheadListener).fragment.pauseIfPlaying();
        } else {
          TrackEditor.HostCallback hostCallback = editor.hostCallback;
          if (hostCallback != null) {
            EditionFragment fragment = ((EditionFragment.EditorHandle) hostCallback).owner;
            fragment.wasPlaying = fragment.playerController.isPlaying();
          }
        }
        editor.touchStartX = x;
        editor.touchMoved = false;
        editor.touchConsumed = false;
        // These down copies stay fixed during the gesture, so onScroll measures from them instead
        // of summing per-event deltas.
        editor.downPlaybackPos = editor.waveform.getPlaybackPos();
        editor.downScrollDelta = editor.scrollDelta;
        editor.downScrollOrigin = editor.scrollOrigin;
        editor.downSelEnd = editor.selEnd;
        editor.downSelStart = editor.selStart;
        return true;
      }

      // A tap seeks playback to the tapped time. In the upper half, over a segment that is not
      // silence and with no selection open, it also moves the playhead column and turns on the
      // voice marker filter.
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        float y = e.getY();
        TrackEditor editor = (TrackEditor) listener;
        if (editor.hostCallback != null) {
          // The tapped content column is the scroll origin plus the touch x, e.g. origin 300 and
          // touch 120 give column 420, which the current zoom turns into seconds.
          int pos = (int) (editor.scrollOrigin + editor.touchStartX);
          float seconds = editor.waveform.pixelsToSeconds(pos);
          TrackEditor current = editor.activity.trackEditor;
          boolean showMarkers;
          if (!(current != null && current.selectionOpen)) {
            Segment segment = null;
            // Only the upper half picks a segment; in edit modes other than 0 segments are shifted
            // by scrollDelta, so it is added before the lookup.
            if (y < editor.waveform.getHeight() / 2.0f) {
              if (editor.editMode == 0) {
                segment = editor.segmentAt(pos);
              } else {
                segment = editor.segmentAt(pos + editor.scrollDelta);
              }
            }
            showMarkers = segment != null && !(segment instanceof SilenceSegment);
          } else {
            showMarkers = false;
          }
          EditionFragment.EditorHandle handle = (EditionFragment.EditorHandle) editor.hostCallback;
          EditionFragment fragment = handle.owner;
          if (fragment.mainActivity.trackEditor != null) {
            // If playback was running at touch-down it is stopped, if still running, and restarted
            // from the tapped position; otherwise only a seek happens.
            if (fragment.wasPlaying) {
              if (fragment.playerController.isPlaying()) {
                fragment.playerController.togglePlayPause();
              }
              PlayerControls player = fragment.playerController;
              player.position = seconds;
              player.togglePlayPause();
            } else {
              fragment.playerController.seekTo(seconds);
            }
            TrackEditor active = handle.owner.mainActivity.trackEditor;
            active.autoScroll = false;
            if (showMarkers && !active.selectionOpen) {
              // The playhead column comes from the tapped seconds and is shifted by scrollDelta
              // outside edit mode 0, matching the segment lookup above.
              int playback = active.editMode == 0
                ? active.waveform.secondsToPixels((double) seconds)
                : active.waveform.secondsToPixels((double) seconds) + active.scrollDelta;
              active.waveform.setPlayback(playback);
              active.updateView();
              handle.owner.onFilterSelected(R.id.fil_show_voice_markers);
            }
          }
        }
        return true;
      }

      // touchX gathers the negated distances into the current finger x. A playhead drag makes the
      // playhead follow the finger; otherwise the finger moves scrollOrigin in edit mode 0 or
      // scrollDelta in other modes, clamped to 0..maxScroll.
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        touchX += -distanceX;
        float x = touchX;
        TrackEditor editor = (TrackEditor) listener;
        if (editor.draggingPlayhead) {
          // Example: playhead at 400 on down and the finger 30 px to the right gives column 430,
          // which is sent to the player as seconds and drawn.
          int pos = editor.downPlaybackPos + (int) (x - editor.touchStartX);
          EditorListener playheadListener = (EditorListener) editor.editorState;
          float seconds = playheadListener.fragment.mainActivity.trackEditor.waveform.pixelsToSeconds(pos);
          playheadListener.fragment.playerController.setPosition(seconds, true);
          editor.waveform.setPlayback(pos);
          editor.waveform.invalidate();
        } else {
          int target = 0;
          if (editor.editMode == 0) {
            // Dragging left raises the scroll position, e.g. origin 100, touchStartX 200 and x 150
            // give 150.
            int pos = editor.downScrollOrigin + (int) (editor.touchStartX - x);
            // At either bound the anchor and the down origin are reset to the finger and the
            // bound, so reversing direction moves at once instead of first retracing the
            // overshoot.
            if (pos < 0) {
              editor.touchStartX = (int) x;
              editor.downScrollOrigin = 0;
            } else if (pos >= editor.maxScroll) {
              target = editor.maxScroll;
              editor.touchStartX = x;
              editor.downScrollOrigin = editor.maxScroll;
            } else {
              target = pos;
            }
            editor.scrollOrigin = target;
            TrackEditor.PositionListener scrollListener = editor.positionListener;
            if (scrollListener != null) {
              scrollListener.onScrollPosition(target);
            }
          } else {
            int pos = editor.downScrollDelta + (int) (editor.touchStartX - x);
            if (pos < 0) {
              editor.touchStartX = (int) x;
              editor.downScrollDelta = 0;
            } else if (pos >= editor.maxScroll) {
              target = editor.maxScroll;
              editor.touchStartX = x;
              editor.downScrollDelta = editor.maxScroll;
            } else {
              target = pos;
            }
            editor.scrollDelta = target;
            if (editor.hostCallback != null) {
              editor.waveform.pixelsToFrames(target);
            }
            // After scrollDelta changes, the bound is recomputed and any selected segment's
            // selection is re-applied before the redraw.
            editor.updateMaxBound();
            if (editor.selectedSegment != null) {
              editor.applySelection();
            }
          }
          editor.updateView();
          editor.redraw();
        }
        return true;
      }

      // Ending a playhead drag with a fling finishes the touch and resumes playback. Otherwise the
      // Scroller starts at origin plus scrollDelta with the negated velocity, so a leftward fling
      // scrolls right, bounded below by 0 in edit mode 0 or by the origin otherwise, and above by
      // maxScroll.
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        TrackEditor editor = (TrackEditor) listener;
        if (editor.draggingPlayhead) {
          editor.finishTouch();
          TrackEditor.DoneListener playheadListener = editor.editorState;
          editor.currentPlayPos();
          ((EditorListener) playheadListener).fragment.resumeIfPlaying();
        } else {
          int origin = editor.scrollOrigin;
          int startX = origin + editor.scrollDelta;
          int minX = editor.editMode == 0 ? 0 : origin;
          int maxX = editor.maxScroll;
          editor.scroller.forceFinished(true);
          editor.scroller.fling(startX, 0, -(int) velocityX, 0, minX, maxX, 0, 0);
          // While scrolling is set, onDraw calls onScrollStep on every frame; the next onDown
          // clears it and stops the Scroller.
          editor.scrolling = true;
          editor.touchStartX = 0.0f;
          editor.onScrollStep();
        }

        return true;
      }
    });

    // Nothing is loaded yet, so onDraw paints only the background until loadSoundFile provides
    // data.
    soundFile = null;
    sampleCount = 0;
    heights = null;
    zoomedAmplitudes = null;
    offset = 0;
    playbackPos = -1;
    start = 0;
    end = 0;
    textScale = 1.0f;
  } // init

  /**
   * Scales each zoomed amplitude to a pixel half-height, e.g. 0.5 in a 201 px view gives (100 - 1)
   * * 0.5, truncated to 49. It does nothing until a sound is loaded. After a zoom change it also
   * converts the editor's scroll, playhead and selection, kept as frames, into columns at the new
   * zoom.
   */
  public void computeHeights(int height) {

    if (soundFile == null || amplitudes == null) return;
    // A load or zoom may have dropped zoomedAmplitudes; rebuilding them also sets sampleCount to
    // this level's column count, which sizes heights.
    if (zoomedAmplitudes == null) rebuildZoomedAmplitudes(this.zoomLevel);
    if (zoomedAmplitudes == null) return;

    int halfHeight = (height / 2) - 1;
    heights = new int[sampleCount];
    for (int i = 0; i < sampleCount; i++) {
      heights[i] = (int) (zoomedAmplitudes[i] * halfHeight);
    }

    if (listener != null) {
      TrackEditor editor = (TrackEditor) listener;
      // zoomChanged is cleared first, so this reconciliation runs once per zoom change.
      if (editor.zoomChanged) {
        editor.zoomChanged = false;

        // The editor keeps frame positions across a zoom, so here they only need converting back
        // with the new zoomFactor.
        int origin = editor.zoomStartFrame;
        editor.scrollDelta = editor.waveform.framesToPixels(origin);


        editor.refreshAll();
        editor.reattachAll();


        // maxScroll becomes the full column count at the new zoom.
        editor.maxScroll = editor.waveform.sampleCount;
        editor.waveform.setPlayback(editor.waveform.framesToPixels(editor.zoomAnchorFrame));

        // Scrolls so the playhead sits zoomAnchorX pixels from the left edge, clamped to [0,
        // maxScroll].
        if (editor.editMode == 0) {
          // Example: playhead column 900 and zoomAnchorX 250 give 650; a result of -100 would be
          // raised to 0.
          editor.scrollOrigin = editor.waveform.getPlaybackPos() - editor.zoomAnchorX;
          int max = editor.maxScroll;
          if (editor.scrollOrigin > max) {
            editor.scrollOrigin = max;
          } else if (editor.scrollOrigin < 0) {
            editor.scrollOrigin = 0;
          }
        } else {
          editor.scrollDelta = editor.waveform.getPlaybackPos() - editor.zoomAnchorX;
          int max = editor.maxScroll;
          if (editor.scrollDelta > max) {
            editor.scrollDelta = max;
          } else if (editor.scrollDelta < 0) {
            editor.scrollDelta = 0;
          }
        }

        // Selection columns are rebuilt from their stored frames only while a segment is selected.
        if (editor.selectedSegment != null) {
          editor.selStart = editor.waveform.framesToPixels(editor.zoomSelStartFrame);
          editor.selEnd = editor.waveform.framesToPixels(editor.zoomSelEndFrame);
        }

        editor.updateMaxBound();
        editor.redraw();
        editor.updateView();
      }
    }
  } // computeHeights

  /**
   * Columns are ms * sampleRate * zoomFactor / (samplesPerUnit * 1000), rounded to the nearest
   * column.
   */
  public int millisToPixels(int msecs) {
    // 1000 ms at 44100 Hz, zoom 1 and 1024 samples per unit is 43.07, which rounds to 43.
    return
      Math.round((msecs * 1.0f * sampleRate * zoomFactor) / (samplesPerUnit * 1000.0f));
  }

  /**
   * Inverse of millisToPixels, rounding half up by adding 0.5 before truncation, e.g. 43 columns
   * at 44100 Hz, zoom 1 and 1024 give 998.
   */
  public int pixelsToMillis(int pixelsOffset) {
    return
      (int)(0.5 + ((1000.0 * pixelsOffset * samplesPerUnit) / (sampleRate * (double) zoomFactor)));
  }

  /**
   * Truncates toward zero; at zoom factor 0.5 and 1024 samples per unit, 10 columns give 20480
   * frames.
   */
  public int pixelsToFrames(int pixelsOffset) {
    return
      (int)(pixelsOffset * samplesPerUnit / zoomFactor);
  }

  /**
   * Not rounded: 43 columns at 44100 Hz and zoom 1 give about 0.998 s. onDraw sizes its grid from
   * the value for one column.
   */
  public float pixelsToSeconds(int pixelsOffset) {
    return
      pixelsOffset * samplesPerUnit / (sampleRate * zoomFactor);
  }

  /**
   * Inverse of pixelsToFrames and also truncated: 44100 frames at zoom 1 give 43 columns.
   */
  public int framesToPixels(int framesOffset) {
    return
      (int)(framesOffset * zoomFactor / (samplesPerUnit * 1.0f));
  }

  public int getEnd() {
    return end;
  }

  /**
   * Looks for quiet stretches. It walks the columns in steps, counts visited values below 0.30,
   * and when the span passes a quarter second of columns, or at the last step, records the window
   * as a start/end pair if over 80% was quiet. A pair starting right after the previous one
   * extends it. The result is 0, the pairs in frames, then the last step's frame, so its length is
   * even; with nothing loaded it is empty.
   */
  public int[] getHillsFromFullSignal() {
    ArrayList<Integer> list = new ArrayList<>();

    AudioSampleSource file = soundFile;
    if (file == null) return new int[] {};

    int frameSize = file.gainStep;

    // The amplitudes are dropped after a load or a zoom until the next draw, so rebuild them here.
    if (zoomedAmplitudes == null) rebuildZoomedAmplitudes(zoomLevel);
    int refreshCount = sampleCount;

    // step is how many columns one amplitude spans at this zoom, e.g. gainStep 4 at zoom 0.5 gives
    // 2; it is kept at least 1 so the walk always advances.
    int step = (int)(zoomFactor * frameSize);
    if (step < 1) { step = 1; }

    // One second of frames as columns, quartered: at 44100 Hz and zoom 1 that is 43 / 4 = 10
    // columns per window.
    int maxStep = framesToPixels(sampleRate) / 4;

    int i = 0;
    int count = 0;
    int span = 0;

    int prevStep = 0;

    //Пробегаем по всей записи
    while (i < refreshCount) {
      if (zoomedAmplitudes[i] < 0.30f) {
        count += 1;
      }
      // span grows by step because each visit stands for step columns, so count * step / span is
      // the quiet share of the window.
      span += step;

      if (span > maxStep || i == refreshCount - step) {
        // Example: 5 quiet visits with step 2 over a span of 12 give about 83%, so the window is
        // recorded.
        float v = 100.0f * (count * step / (span * 1.0f));


        if (v > 80) {
          if (list.size() > 0 && prevStep - list.get(list.size() - 1) == 1) {
            list.remove(list.size() - 1);
            list.add(i);
          } else {
            list.add(prevStep);
            list.add(i);
          }
        }

        // The next window starts one column after this visit, which the merge test compares with
        // the last recorded end.
        prevStep = i + 1;
        count = 0;
        span = 0;
      }

      i += step;
    }

    // Two extra slots hold the leading 0 and the trailing end frame around the pairs.
    int[] result_list = new int[list.size() + 2];

    result_list[0] = 0;

    for (int k = 0; k < result_list.length - 2; k += 2) {
      result_list[k + 1] = pixelsToFrames(list.get(k));
      result_list[k + 2] = pixelsToFrames(list.get(k + 1));
    }

    result_list[result_list.length - 1] = pixelsToFrames(refreshCount - step);

    return result_list;
  }

  /**
   * Same window scan as getHillsFromFullSignal, but it visits every column. The quiet count first
   * loses span - span/step, the columns in the window that do not start an amplitude's step,
   * before the share is taken.
   */
  public int[] getHillsFromTrimmedSignal() {
    ArrayList<Integer> list = new ArrayList<>();

    AudioSampleSource file = soundFile;

    // The amplitudes are dropped after a load or a zoom until the next draw, so rebuild them here.
    if (zoomedAmplitudes == null) rebuildZoomedAmplitudes(zoomLevel);
    int refreshCount = sampleCount;

    int frameSize = file.gainStep;

    int step = (int)(zoomFactor * frameSize);
    if (step < 1) { step = 1; }

    int maxStep = framesToPixels(sampleRate) / 4;

    int i = 0;
    int count = 0;
    int span = 0;

    int prevStep = 0;

    //Пробегаем по всей записи
    while (i < refreshCount) {
      if (zoomedAmplitudes[i] < 0.30f) {
        count += 1;
      }
      span += 1;

      if (span > maxStep || i == refreshCount - step) {
        // Example: step 2 and a 12-column window subtract 6, so 10 quiet columns give (10 - 6) * 2
        // / 12, about 67%, which is not recorded.
        float v = 100.0f * ((count - (span - (span / step))) * step / (span * 1.0f));


        if (v > 80) {
          if (list.size() > 0 && prevStep - list.get(list.size() - 1) == 1) {
            list.remove(list.size() - 1);
            list.add(i);
          } else {
            list.add(prevStep);
            list.add(i);
          }
        }

        prevStep = i + 1;
        count = 0;
        span = 0;
      }

      i += 1;
    }

    int[] result_list = new int[list.size() + 2];

    result_list[0] = 0;

    for (int k = 0; k < result_list.length - 2; k += 2) {
      result_list[k + 1] = pixelsToFrames(list.get(k));
      result_list[k + 2] = pixelsToFrames(list.get(k + 1));
    }

    result_list[result_list.length - 1] = pixelsToFrames(refreshCount - step);

    return result_list;
  }

  public int getOffset() {
    return offset;
  }

  public int getPlaybackPos() {
    return playbackPos;
  }

  public int getStart() {
    return start;
  }

  public float getZoomFactor() {
    return zoomFactor;
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  /**
   * Draws, in order, the second grid lines and m:ss labels, the waveform columns starting at
   * heights[offset], the playhead line and knob, dark areas past the audio end and past trimEnd,
   * and with showSelection dim areas outside start..end with dashed borders. Last, it drives the
   * editor's per-frame updates while playing, animating or flinging.
   */
  @Override
  public void onDraw(Canvas canvas) {
    if (heights == null) {
      // Heights are built on the first draw after they are dropped; with nothing loaded only the
      // background color is painted.
      computeHeights(getMeasuredHeight());

      if (heights == null) {
        canvas.drawColor(backgroundColor);
        return;
      }
    }

    if (lineBuffer == null || lineBuffer.length < 4 * getMeasuredWidth()) {
      // The buffer holds four floats per column (x0, y0, x1, y1) and grows with the width.
      lineBuffer = new float[4 * getMeasuredWidth()];
    }

    int measuredWidth = getMeasuredWidth();
    int measuredHeight = getMeasuredHeight();
    int start = offset;

    int ctr = measuredHeight / 2;
    // Example: 1000 columns, offset 800 and width 720 draw 200 columns, and the area to their
    // right is shaded below.
    int end = sampleCount - start;
    if (end > measuredWidth) end = measuredWidth;

    float maxStep;

    // maxStep is the label spacing in seconds, chosen from columns per second: at 44100 Hz and
    // 1024 samples per unit, zoom 2 gives 1 s, zoom 1 and 0.5 give 5 s, zoom 0.25 gives 10 s and
    // zoom 0.125 gives 15 s.
    if (1.0f / pixelsToSeconds(1) < 50.0f) {
      maxStep = 5.0f;
    } else {
      maxStep = 1.0f;
    }

    if (maxStep / pixelsToSeconds(1) < 50.0f) {
      maxStep = 15.0f;
    }

    if (maxStep / pixelsToSeconds(1) < 60.0f) {
      maxStep = 10.0f;
    }

    // columnTime is the time at each column's right edge, starting from the columns scrolled off
    // to the left.
    float value = pixelsToSeconds(1);
    float columnTime = this.offset * value;

    // When a column spans more than 20 ms, grid lines appear only every fifth second so they don't
    // crowd.
    boolean less = pixelsToSeconds(1) > 0.02f;

    int currentValue = (int)columnTime;
    int prevTimemark = (int)(columnTime / maxStep);
    for (int i = 0; i < end; i++) {
      columnTime += value;

      int wholeSecond = (int) columnTime;

      if (wholeSecond != currentValue) {
        currentValue = wholeSecond;

        if (!less || currentValue % 5 == 0) {
          canvas.drawLine(i, 0, i, measuredHeight, gridPaint);
        }
      }

      int timemark = (int)(columnTime / maxStep);

      // A label appears where time crosses a multiple of maxStep, centered on the column, e.g. 125
      // s reads 2:05.
      if (timemark != prevTimemark) {
        prevTimemark = timemark;
        String minutes = String.valueOf(wholeSecond / 60);
        String seconds = String.valueOf(wholeSecond % 60);
        if (wholeSecond % 60 < 10) {
          seconds = "0" + seconds;
        }
        String time = minutes + ":" + seconds;

        float width = timecodePaint.measureText(time);
        canvas.drawText(time,
          i - (float)(width * 0.5),
          (int)(textScale * 12),
          timecodePaint);
      }

      // Each column is a vertical segment from ctr - h to ctr + 1 + h, so a zero height still
      // shows as a 1 px line.
      int j = i + start;
      int w = i * 4;

      lineBuffer[w    ] = i;
      lineBuffer[w + 1] = ctr - heights[j];
      lineBuffer[w + 2] = i;
      lineBuffer[w + 3] = ctr + 1 + heights[j];
    }
    // Отрисовка
    canvas.drawLines(lineBuffer, waveformPaint);

    // draw the playback position
    int playbackOffset = playbackPos - start;

    // Both playhead marks share indicatorPaint, so width and cap are set before each: a 1 px
    // square-capped line, then a round knob at mid-height, the spot onDown tests for a grab.
    indicatorPaint.setStrokeWidth(1f);
    indicatorPaint.setStrokeCap(Paint.Cap.SQUARE);
    canvas.drawLine(playbackOffset, 0, playbackOffset, measuredHeight, indicatorPaint);
    indicatorPaint.setStrokeWidth(indicatorWidth);
    indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawPoint(playbackOffset, measuredHeight / 2.0f, indicatorPaint);

    if (end < measuredWidth) {
      // audio ends here, draw "off" area
      overlayPaint.setColor(0xff0a242d);
      canvas.drawRect(end, 0, measuredWidth, measuredHeight, overlayPaint);
    }

    // Everything from trimEnd on is shaded, moved to screen x by subtracting offset.
    overlayPaint.setColor(0xee0a242d);
    canvas.drawRect(trimEnd - start, 0, measuredWidth, measuredHeight, overlayPaint);

    if (showSelection) {
      // if showSelection is true, we need to see what part to show selected
      overlayPaint.setColor(0xbb0a242d);
      // Dims the part before the selection start and the part between its end and trimEnd; the
      // dashed borders leave 30 px free at opposite ends and sit 0.5 px in to center on a pixel.
      canvas.drawRect(0, 0, this.start - start, measuredHeight, overlayPaint);
      canvas.drawRect(this.end - start, 0, trimEnd - start, measuredHeight, overlayPaint);

      canvas.drawLine(this.start - start + 0.5f, 30, this.start - start + 0.5f, measuredHeight, selectionPaint);
      canvas.drawLine(this.end - start + 0.5f, 0, this.end - start + 0.5f, measuredHeight - 30, selectionPaint);
    }

    // Двигаем треки, если они запущены
    if (listener != null) {
      // While playing the editor view is updated, while animating it follows the current play
      // position, and during a fling it advances one scroll step.
      TrackEditor editor = (TrackEditor) listener;
      if (editor.playing) {
        editor.updateView();
      } else if (editor.animating) {
        editor.followPlayback(editor.currentPlayPos());
        editor.updateView();
      }
      if (editor.scrolling) {
        editor.onScrollStep();
      }
    }
  } // onDraw

  /**
   * Without a listener touches are swallowed. An ACTION_UP the detector does not consume, such as
   * the end of a slow drag, reaches the switch, which resumes playback after a playhead drag and
   * then finishes the touch.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (listener == null)
      return true;
    if (gestureDetector.onTouchEvent(event)) {
      return true;
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        TrackEditor editor = (TrackEditor) listener;
        if (editor.draggingPlayhead) {
          TrackEditor.DoneListener playheadListener = editor.editorState;
          editor.currentPlayPos();
          ((EditorListener) playheadListener).fragment.resumeIfPlaying();
        }
        editor.finishTouch();
        break;
    }
    return true;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void setPlayback(int pos) {
    playbackPos = pos;
  }

  /**
   * Changes the zoom level one step at a time.
   *
   * @param zoomLevel New zoom level.
   */
  public void setZoomLevel(int zoomLevel) {
    // Steps one level at a time, doubling the column positions start and end per level zoomed in
    // and halving them per level zoomed out, e.g. level 3 to 1 turns start 100 into 400. Each step
    // drops both caches so the next draw rebuilds them.
    while (this.zoomLevel > zoomLevel) {
      if (this.zoomLevel > 0) {
        this.zoomLevel -= 1;
        applyZoomLevel();
        start *= 2;
        end *= 2;
        heights = null;
        zoomedAmplitudes = null;
        invalidate();
      }
    }
    while (this.zoomLevel < zoomLevel) {
      // The highest level reached here is maxZoomLevel - 1.
      if (this.zoomLevel < maxZoomLevel - 1) {
        this.zoomLevel += 1;
        applyZoomLevel();
        start /= 2;
        end /= 2;
        heights = null;
        zoomedAmplitudes = null;
        invalidate();
      }
    }
  }

  /**
   * Rebuilds heights from zoomedAmplitudes over the columns a segment covers, restoring the
   * unscaled values there. Frames become columns as position / 1024 * zoomFactor, e.g. 20480 at
   * zoom 0.5 gives column 10; the end column comes from the trimmed length.
   */
  public void fillRegionHeights(Segment region) {
    if (heights == null) {
      computeHeights(getMeasuredHeight());
      if (heights == null || zoomedAmplitudes == null) {
        return;
      }
    }

    int position = region.getPlayStart();
    int length = region.getTrimmedLength();

    float zoomFactor = getZoomFactor();
    int start = (int)(position / (samplesPerUnit * 1.0f) * zoomFactor);
    int end = (int)(length / (samplesPerUnit * 1.0f) * zoomFactor);

    // Capping end at sampleCount keeps the loop inside heights.
    if (end > sampleCount) { end = sampleCount; }

    int halfHeight = (getMeasuredHeight() / 2) - 1;
    for (int i = start; i < end; i++) {
      heights[i] = (int) (zoomedAmplitudes[i] * halfHeight);
    }
  }

  /**
   * Drops both caches and rebuilds them at once for the current height, discarding any changes
   * applyRegion made.
   */
  public void resetHeights() {
    heights = null;
    zoomedAmplitudes = null;

    computeHeights(getMeasuredHeight());
  }

  /**
   * Normalizes the decoded values: scales them into 0..255 when the peak is higher, uses a
   * histogram to find a floor past the lowest 5% and a ceiling below the top 1%, then maps each
   * value between them, clamped to 0..1 and squared. It then sets the level, with -1 meaning level
   * 2, and builds the columns to set sampleCount and zoomFactor.
   */
  public void loadSoundFile(AudioSampleSource sourceData, int zoomLevel) {
    soundFile = sourceData;
    sampleRate = sourceData.sampleRate;
    samplesPerUnit = 1024;
    this.zoomLevel = zoomLevel;

    int oldMin = 0;

    float _min = 0;
    int[] _mt = sourceData.decoded;

    for (int i = 0; i < _mt.length; i++) {
      // oldMin ends as the largest decoded value, or 0 when the array is empty or holds nothing
      // above 0.
      if (_mt[i] > oldMin) oldMin = _mt[i];
    }

    float oldMax = oldMin;

    _min = 1;
    // Example: a peak of 1020 gives a scale of 0.25; peaks up to 255 keep scale 1.
    if (oldMax > 255.0)
      _min = 255.0f / oldMax;

    // дабы перемасштабировать инты от МИН до М, иначе будет округляться
    int[] gain = new int[256];
    int oldMaxI = 0;

    for (int i = 0; i < _mt.length; i++) {
      int value = (int)(_mt[i] * _min);
      if (value < 0) value = 0;
      if (value > 255) value = 255;
      if (value > oldMaxI) oldMaxI = value;
      gain[value]++;
    }

    // Находим нижнюю и верхнюю границы, отсекая 5% и 1% значений
    float result_max = oldMaxI;
    float result_min = 0;
    int sum;

    sum = 0;
    while (result_min < 255) {
      // Walks up from 0 until the counted values reach a twentieth of all values, e.g. 5 out of
      // 100.
      if (sum >= _mt.length / 20) break;
      sum += gain[(int)result_min];
      result_min++;
    }
    sum = 0;
    while (result_max > 2) {
      // Walks down from the highest used bin until 1% of the values are passed, stopping at 2 at
      // the lowest.
      if (sum >= _mt.length / 100) break;
      sum += gain[(int)result_max];
      result_max--;
    }

    this.amplitudes = new float[_mt.length];

    // Example: floor 10 and ceiling 110 map a value of 60 to 0.5, stored squared as 0.25, so quiet
    // parts shrink more than loud ones.
    float scaleFactor = result_max - result_min;

    for (int i = 0; i < _mt.length; i++) {
      float n = _mt[i] * _min;
      float scaledHeight = (n - result_min) / scaleFactor;
      if (scaledHeight < 0) scaledHeight = 0;
      if (scaledHeight > 1) scaledHeight = 1;
      this.amplitudes[i] = (scaledHeight * scaledHeight);
    }

    // -1 is the field's starting value, meaning no level was given.
    if (this.zoomLevel == -1) {
      this.zoomLevel = 2;
    } else {
      this.zoomLevel = zoomLevel;
    }

    this.maxZoomLevel = 5;

    // sets the zoom factor and sample count
    rebuildZoomedAmplitudes(this.zoomLevel);

    // The columns built above are dropped again for computeHeights to rebuild, while the
    // sampleCount and zoomFactor they set stay in effect.
    heights = null;
    zoomedAmplitudes = null;
  } // loadSoundFile

  /**
   * Rounds half up; 1 s at 44100 Hz, zoom 1 and 1024 gives 43.
   */
  public int secondsToPixels(double seconds) {
    return (int) (0.5 + zoomFactor * seconds * sampleRate / samplesPerUnit);
  }


  /**
   * Drops the caches and sets the label size to 12 times the multiplier, truncated, e.g. 1.5 gives
   * 18.
   */
  public void setTextScale(float textScaleMultiplier) {
    heights = null;
    zoomedAmplitudes = null;

    textScale = textScaleMultiplier;
    timecodePaint.setTextSize((int)(textScaleMultiplier * 12));
  }

  /**
   * Sets only sampleCount and zoomFactor, with zoomFactor 2^(1 - level). For example, 1000
   * amplitudes with gainStep 4 at level 2 give 2000 columns. Levels outside 0..4 leave both
   * unchanged.
   */
  public final void applyZoomLevel() {
    // zoomedAmplitudes is left alone, so callers drop it themselves, as setZoomLevel does.
    int length = amplitudes.length;
    int frameSize = soundFile.gainStep;

    switch (zoomLevel) {
      case 0:
        sampleCount = length * frameSize * 2;
        zoomFactor = 2.0f;
        break;
      case 1:
        sampleCount = length * frameSize;
        zoomFactor = 1.0f;
        break;
      case 2:
        sampleCount = length * frameSize / 2;
        zoomFactor = 0.5f;
        break;
      case 3:
        sampleCount = length * frameSize / 4;
        zoomFactor = 0.25f;
        break;
      case 4:
        sampleCount = length * frameSize / 8;
        zoomFactor = 0.125f;
        break;
    }
  }

  /**
   * Resamples amplitudes into one value per column for the level, setting sampleCount and
   * zoomFactor like applyZoomLevel. Each amplitude covers gainStep columns at level 1; where a
   * level spreads amplitudes over several columns only the first gets a value and the rest stay 0.
   * When gainStep is too small to spread them, neighbouring amplitudes are averaged.
   */
  public final void rebuildZoomedAmplitudes(int zoomLevel) {
    this.zoomLevel = zoomLevel;

    float[] amps = amplitudes;
    int length = amps.length;
    int ctr;

    int frameSize = soundFile.gainStep;

    if (zoomLevel == 0) {
      // 200%
      sampleCount = length * frameSize * 2;
      zoomFactor = 2.0f;

      zoomedAmplitudes = new float[sampleCount];
      if (length > 0) {
        // At 200% each amplitude lands every 2 * gainStep columns, with the average of it and the
        // one before halfway between; the first halfway value is half the first amplitude. With
        // gainStep 1, amplitudes 0.2 and 0.6 give 0.1, 0.2, 0.4, 0.6.
        zoomedAmplitudes[0] = 0.5f * amps[0];
        zoomedAmplitudes[frameSize] = amps[0];
      }
      for (ctr = 1; ctr < length; ctr++) {
        zoomedAmplitudes[frameSize * 2 * ctr] = 0.5f * (amps[ctr - 1] + amps[ctr]);
        zoomedAmplitudes[frameSize * 2 * ctr + frameSize] = amps[ctr];
      }
    } else if (zoomLevel == 1) {
      // 100%
      zoomedAmplitudes = new float[length * frameSize];

      sampleCount = length * frameSize;
      zoomFactor = 1.0f;

      for (ctr = 0; ctr < length; ctr++) {
        // At 100% each amplitude sits at the first column of its gainStep-wide group.
        zoomedAmplitudes[frameSize * ctr] = amps[ctr];
      }
    } else if (zoomLevel == 2) {
      // 50%
      sampleCount = length * frameSize / 2;
      zoomFactor = 0.5f;

      zoomedAmplitudes = new float[sampleCount];
      // With gainStep 1 there are half as many columns as amplitudes, so each column averages two;
      // otherwise amplitudes are spread every gainStep / 2 columns.
      if (frameSize == 1) {
        for (ctr = 0; ctr < sampleCount; ctr++) {
          zoomedAmplitudes[ctr] = 0.5f * (amps[ctr * 2] + amps[ctr * 2 + 1]);
        }
      } else {
        int zoomedAmplitudeStep = frameSize / 2;
        for (ctr = 0; ctr < sampleCount; ctr += zoomedAmplitudeStep) {
          zoomedAmplitudes[ctr] = amps[ctr / zoomedAmplitudeStep];
        }
      }
    } else if (zoomLevel == 3) {
      // 25%
      sampleCount = length * frameSize / 4;
      zoomFactor = 0.25f;

      zoomedAmplitudes = new float[sampleCount];
      // gainStep 1 averages four amplitudes per column and gainStep 2 averages two.
      if (frameSize == 1) {
        for (ctr = 0; ctr < sampleCount; ctr++) {
          zoomedAmplitudes[ctr] = (amps[ctr * 4] + amps[ctr * 4 + 1] +
            amps[ctr * 4 + 2] + amps[ctr * 4 + 3]) / 4;
        }
      } else if (frameSize == 2) {
        for (ctr = 0; ctr < sampleCount; ctr++) {
          zoomedAmplitudes[ctr] = (amps[ctr * 2] + amps[ctr * 2 + 1]) / 2;
        }
      } else {
        int zoomedAmplitudeStep = frameSize / 4;
        for (ctr = 0; ctr < sampleCount; ctr += zoomedAmplitudeStep) {
          zoomedAmplitudes[ctr] = amps[ctr / zoomedAmplitudeStep];
        }
      }
    } else if (zoomLevel == 4) {
      // 12.5%
      sampleCount = length * frameSize / 8;
      zoomFactor = 0.125f;

      zoomedAmplitudes = new float[sampleCount];
      // gainStep 1, 2 and 4 average 8, 4 and 2 amplitudes per column; larger values spread
      // amplitudes every gainStep / 8 columns.
      if (frameSize == 1) {
        for (ctr = 0; ctr < sampleCount; ctr++) {
          zoomedAmplitudes[ctr] = (
            amps[ctr * 8] + amps[ctr * 8 + 1] +
              amps[ctr * 8 + 2] + amps[ctr * 8 + 3] +
              amps[ctr * 8 + 4] + amps[ctr * 8 + 5] +
              amps[ctr * 8 + 6] + amps[ctr * 8 + 7]
          ) / 8;
        }
      } else if (frameSize == 2) {
        for (ctr = 0; ctr < sampleCount; ctr++) {
          zoomedAmplitudes[ctr] = (amps[ctr * 4] +
            amps[ctr * 4 + 1] +
            amps[ctr * 4 + 2] +
            amps[ctr * 4 + 3]) / 4;
        }
      } else if (frameSize == 4) {
        for (ctr = 0; ctr < sampleCount; ctr++) {
          zoomedAmplitudes[ctr] = (amps[ctr * 2] + amps[ctr * 2 + 1]) / 2;
        }
      } else {
        int zoomedAmplitudeStep = frameSize / 8;
        for (ctr = 0; ctr < sampleCount; ctr += zoomedAmplitudeStep) {
          zoomedAmplitudes[ctr] = amps[ctr / zoomedAmplitudeStep];
        }
      }
    }
  } // rebuildZoomedAmplitudes

  /**
   * Applies a segment's effect to the shown heights over its columns, computed as in
   * fillRegionHeights and clamped to 0..sampleCount. Silence cuts its columns out of heights and
   * zoomedAmplitudes, shifting later ones left and lowering sampleCount while the arrays keep
   * their length. A pitch segment scales heights by gain with eased fades using edgeGain; other
   * segments apply themselves.
   */
  public void applyRegion(Segment region) {
    if (heights == null) {
      computeHeights(getMeasuredHeight());
    }

    int position = region.getPlayStart();
    int length = region.getTrimmedLength();

    float zoomFactor = this.zoomFactor;
    int start = (int)(position / (samplesPerUnit * 1.0f) * zoomFactor);
    int end = (int)(length / (samplesPerUnit * 1.0f) * zoomFactor);

    if (end > sampleCount) { end = sampleCount; } else if (end < 0) { end = 0; }
    if (start > this.sampleCount) { start = this.sampleCount; } else if (start < 0) { start = 0; }

    if (region instanceof SilenceSegment) {
      SilenceSegment silence = (SilenceSegment)region;

      int[] temp = heights;
      float[] tempZoom = zoomedAmplitudes;

      // Collects every column outside [start, end) and writes them back over the front, e.g. 10
      // columns with start 3 and end 5 keep columns 0-2 and 5-9.
      int[] r = new int[temp.length - (end - start)];
      float[] rZ = new float[temp.length - (end - start)];

      int k = 0;
      for (int i = 0; i < temp.length; i++) {
        if (i < start || i >= end) {
          r[k] = temp[i];
          rZ[k] = tempZoom[i];

          k++;
        }
      }

      System.arraycopy(r, 0, temp, 0, r.length);
      System.arraycopy(rZ, 0, tempZoom, 0, rZ.length);

      this.sampleCount -= (end - start);

    } else if (region instanceof PitchSegment) {
      // Frames per column: 1024 / 0.5 = 2048 at zoom factor 0.5. The fade lengths below are
      // converted into columns with it.
      int framesPerColumn = (int) (samplesPerUnit / this.zoomFactor);
      PitchSegment pitch = (PitchSegment)region;

      int[] temp = heights;

      int size = end - start;

      // Fades are converted into columns, e.g. 4096 fade-in frames at 2048 frames per column give
      // 2; if the two fades don't fit the region together, each gets half its columns.
      int fadeIn = (int) (pitch.fadeInFrames / (float) framesPerColumn);
      int fadeOut = (int) (pitch.fadeOutFrames / (float) framesPerColumn);
      if (fadeIn + fadeOut > size) {
        fadeIn = size / 2;
        fadeOut = fadeIn;
      }

      float base = pitch.edgeGain;
      float gain = pitch.gain;

      for (int i = start; i < start + fadeIn; i++) {
        float k = (i - start) / (float) fadeIn;
        if (k < 0) {
          k = 0;
        } else if (k > 1) {
          k = 1;
        }
        // Smoothstep 3k² - 2k³ eases the ramp, e.g. k 0.25 becomes 0.15625 and k 0.5 stays 0.5.
        // The result is the weight passed to ParcelHelper.scaleAndOffset with edgeGain and gain.
        k = (k * k * (3 - 2 * k));

        // Now compute the smoothly scaled output value and write it.
        float decrement = ParcelHelper.scaleAndOffset(gain, base, k, base);
        // The compound assignment truncates the scaled height back to an int.
        temp[i] *= decrement;
      }

      // Columns between the fades take the full gain.
      for (int i = start + fadeIn; i < start + size - fadeOut; i++) {
        temp[i] *= pitch.gain;
      }

      for (int i = start + size - fadeOut; i < start + size; i++) {
        float k = (i - (start + size - fadeOut)) / (float) fadeOut;
        if (k < 0) {
          k = 0;
        } else if (k > 1) {
          k = 1;
        }
        k = (k * k * (3 - 2 * k));

        // Now compute the smoothly scaled output value and write it.
        float decrement = ParcelHelper.scaleAndOffset(base, gain, k, gain);
        temp[i] *= decrement;
      }

    } else {
      // Other segment types change heights over the column range themselves.
      region.apply(heights, start, end);
    }
  }

  /**
   * Declares no methods; the view casts any listener it holds to TrackEditor, and a null listener
   * turns off touch handling and the per-frame editor updates.
   */
  public interface Listener {
  }

  /**
   * Supplies the decoded values, the sample rate and gainStep, the column stride amplitudes map
   * onto.
   */
  public AudioSampleSource soundFile;

  // Все амплитуды
  public float[] amplitudes;
  /**
   * zoomedAmplitudes holds one value per column at the current zoom, heights the same scaled to
   * pixel half-heights and possibly changed by applyRegion; they are dropped together and rebuilt
   * lazily.
   */
  public float[] zoomedAmplitudes;
  public int[] heights;

  /**
   * samplesPerUnit is frames per column at zoom 1, set to 1024 on load; with sampleRate it feeds
   * every unit conversion.
   */
  public int sampleRate;
  public int samplesPerUnit;
  public int sampleCount;
  /**
   * All in columns: offset is the first column drawn at the left edge, start and end bound the
   * selection, and trimEnd is where the trailing shaded area begins.
   */
  public int offset, start, end, trimEnd;

  /**
   * Playhead column in content coordinates; onDraw subtracts offset to place it on screen.
   */
  public int playbackPos;

  public Paint gridPaint, waveformPaint, indicatorPaint, dimPaint, markerPaint, overlayPaint;
  public Paint timecodePaint, selectionPaint;
  public GestureDetector gestureDetector;
  public Listener listener;
  public float touchX = 0.0f;
  public float textScale;

  public float zoomFactor;
  public boolean showSelection = false;

  /**
   * -1 until loadSoundFile picks a level; levels 0 to 4 give zoom factors 2 down to 0.125.
   */
  public int zoomLevel = -1;
  public int indicatorWidth = 8;

  public int maxZoomLevel;
  public int backgroundColor = 0;

  /**
   * Reused between draws and replaced only when the view grows wider.
   */
  public float[] lineBuffer = null;
}
