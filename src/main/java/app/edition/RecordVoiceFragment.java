/*
 * Records voice from the microphone into one fixed .m4a file and hands it to the editor. state
 * drives both the buttons and the cleanup: -1 not started, 0 recording, 1 paused, 2 stopped.
 * onButtonClick moves between these states, starting a RecordTimer for each recording stretch and
 * keeping elapsedBeforePause so the clock continues across pauses. Leaving the screen releases the
 * recorder and cancels the timer; pausing the fragment while recording runs the pause button's
 * steps.
 */
package app.edition;

import app.util.AppUtils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio2.AudioFile;

import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

import java.io.File;

public class RecordVoiceFragment extends BaseAudioFragment {
	
	public MainActivity activity;
	public MediaRecorder recorder = null;
	public TextView timeText;
	public LinearLayout timeContainer;
	public File outputFile = null;
	/**
	 * A new timer is made for each start or resume; it is cancelled and cleared on pause, stop,
	 * back or leave.
	 */
	public CountDownTimer timer;
	/**
	 * elapsedTime is written by RecordTimer on every tick; elapsedBeforePause holds the total kept
	 * across pauses and is reset to 0 by a new start.
	 */
	public long elapsedTime = 0, elapsedBeforePause = 0;
	/**
	 * lastShownSecond is the second last drawn; -1 makes the next tick redraw.
	 */
	public int state = -1, lastShownSecond = -1;
	public View rootView;
	
	
	@Override
	public void handleBackPress() {
		// A recording that is running or paused is stopped, released and its file deleted, so
		// leaving this screen never keeps a partial take, the microphone or the timer.
		if (state == 0 || state == 1) {
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					// Nothing was captured yet; the file is deleted below all the same.
				}
				recorder.release();
				recorder = null;
				state = 2;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (outputFile.exists()) {
				outputFile.delete();
			}
		}
		
		((MainActivity) getActivity()).navigateBack(getBackFragment());
	}
	
	
	/**
	 * Always begins from a fresh recorder and an empty file: a leftover recorder is released and
	 * any earlier take is deleted. The caller must still call prepare and start. The settings give
	 * mono AAC at 44.1 kHz and 128 kbit/s in an MPEG-4 container.
	 */
	public final void prepareRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (outputFile.exists()) {
			outputFile.delete();
		}
		
		recorder = new MediaRecorder();
		// MediaRecorder needs the source before the output format and the format before the
		// encoder; another order throws IllegalStateException.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(44100);
		recorder.setAudioChannels(1);
		recorder.setAudioEncodingBitRate(128000);
		recorder.setOutputFile(outputFile.getAbsolutePath());
	}
	
	
	/**
	 * Shows only the buttons that fit the current state; any value other than 0, 1 or 2 is treated
	 * as not started. Pause appears only on API 24 and up, where MediaRecorder has pause and
	 * resume.
	 */
	public final void updateButtons() {
		ImageButton acceptRecording = rootView.findViewById(R.id.accept_recording);
		ImageButton playRecording = rootView.findViewById(R.id.play_recording);
		ImageButton stopRecording = rootView.findViewById(R.id.stop_recording);
		ImageButton startRecording = rootView.findViewById(R.id.start_recording);
		ImageButton resumeRecording = rootView.findViewById(R.id.resume_recording);
		ImageButton pauseRecording = rootView.findViewById(R.id.pause_recording);
		
		switch (state) {
			default: {//not started
				acceptRecording.setVisibility(View.GONE);
				stopRecording.setVisibility(View.GONE);
				playRecording.setVisibility(View.GONE);
				startRecording.setVisibility(View.VISIBLE);
				resumeRecording.setVisibility(View.GONE);
				pauseRecording.setVisibility(View.GONE);
				
				timeText.setTextColor(0xFFAAAAAA);
				timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
				
				break;
			}
			case 0: {//recording
				acceptRecording.setVisibility(View.GONE);
				stopRecording.setVisibility(View.VISIBLE);
				playRecording.setVisibility(View.GONE);
				startRecording.setVisibility(View.GONE);
				resumeRecording.setVisibility(View.GONE);
				
				if (Build.VERSION.SDK_INT >= 24) {
					pauseRecording.setVisibility(View.VISIBLE);
				}
				else {
					pauseRecording.setVisibility(View.GONE);
				}
				
				
				timeText.setTextColor(0xFFEEEEEE);
				timeContainer.setBackgroundResource(R.drawable.selector_record_circle_on);
				
				break;
			}
			// The paused case leaves the clock colours as they were while recording.
			case 1: { //paused
				acceptRecording.setVisibility(View.GONE);
				stopRecording.setVisibility(View.VISIBLE);
				playRecording.setVisibility(View.GONE);
				startRecording.setVisibility(View.GONE);
				resumeRecording.setVisibility(View.VISIBLE);
				pauseRecording.setVisibility(View.GONE);
				
				break;
			}
			// After a stop, start is offered again and begins a new take over the same file.
			case 2: {//stopped
				acceptRecording.setVisibility(View.VISIBLE);
				playRecording.setVisibility(View.VISIBLE);
				stopRecording.setVisibility(View.GONE);
				startRecording.setVisibility(View.VISIBLE);
				resumeRecording.setVisibility(View.GONE);
				pauseRecording.setVisibility(View.GONE);
				
				timeText.setTextColor(0xFFAAAAAA);
				timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
				
				break;
			}
		}
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.fr_record_voice, container, false);
		return returnView;
	}
	
	
	/**
	 * Wires every button to onButtonClick and sets outputFile before the first updateButtons,
	 * since clicks and cleanup use it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		rootView = getView();
		activity = (MainActivity) getActivity();
		MainActivity activity = (MainActivity) getActivity();
		activity.currentFragment = this;
		activity.setTitle(R.string.record_voice);
		this.activity.updateDrawerIndicator();
		
		timeText = rootView.findViewById(R.id.recorded_time);
		timeContainer = rootView.findViewById(R.id.recorded_time_container);
		
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				onButtonClick(v);
			}
		};
		
		rootView.findViewById(R.id.accept_recording).setOnClickListener(listener);
		rootView.findViewById(R.id.play_recording).setOnClickListener(listener);
		rootView.findViewById(R.id.stop_recording).setOnClickListener(listener);
		rootView.findViewById(R.id.start_recording).setOnClickListener(listener);
		rootView.findViewById(R.id.resume_recording).setOnClickListener(listener);
		rootView.findViewById(R.id.pause_recording).setOnClickListener(listener);
		
		// The name is fixed, so each new take replaces the previous one; accept_recording compares
		// against this same name.
		this.outputFile = new File(AppUtils.getStorageDir((Context) activity, null), "temp_recording_sj2431nfj3.m4a");
		
		updateButtons();
	}
	
	
	/**
	 * Redraws the buttons because state may have changed while the fragment was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateButtons();
	}
	
	
	/**
	 * While recording, a view carrying only the pause button's id runs the same steps as a tap: on
	 * API 24 and up the take is paused, below that it is stopped.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (state == 0) {//recording
			View v = new View(activity);
			v.setId(R.id.pause_recording);
			onButtonClick(v);
		}
	}
	
	
	/**
	 * Unlike handleBackPress, this keeps the file and resets state to -1; stop is tried only while
	 * recording or paused.
	 */
	@Override
	public void onLeave(String tag) {
		if (recorder != null) {
			if (state == 0 || state == 1) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					// Nothing was captured yet; the recorder is released all the same.
				}
			}
			recorder.release();
			recorder = null;
			state = -1;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	
	/**
	 * Every branch ends with updateButtons, so the visible buttons match the new state.
	 */
	public final void onButtonClick(View v) {
		switch(v.getId()) {
			// A failure while preparing or starting is only printed, and state keeps its old
			// value.
			case R.id.start_recording: {
				try {
					prepareRecorder();
					recorder.prepare();
					recorder.start();
					elapsedBeforePause = 0;
					lastShownSecond = -1;
					// The length must match the 100*100*1000 ms that RecordTimer subtracts from;
					// it ticks every 100 ms.
					timer = new RecordTimer(this, 100 * 100 * 1000, 100);
					timer.start();
					state = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case R.id.accept_recording: {
				if (outputFile.exists()) {
					// Only the first entry of audioItems is looked at; it is unchecked, and its
					// name is treated as a path and compared by file name.
					if (activity.audioItems.size() > 0) {
						activity.audioItems.get(0).checked = false;
						String lastPath = activity.audioItems.get(0).name;
						String lastFileName = lastPath.substring(lastPath.lastIndexOf("/") + 1);
						// an earlier recording held by the native side is released before replacing it
						if (lastFileName.equals("temp_recording_sj2431nfj3.m4a")) {
							JNI.releaseResource(lastPath);
						}
					}
					activity.setCurrentAudio(outputFile.getAbsolutePath());
				}
				// Navigation happens even when no file exists to accept. The stopped recorder is
				// released first.
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
				activity.zoomLevel = 2;
				activity.navigateTo("EDITION", "MAIN");
				break;
			}
			case R.id.play_recording: {
				if (outputFile.exists()) {
					// The take is wrapped in an AudioFile with an empty name and artist and an id
					// of -1.
					AudioFile ai = new AudioFile("", "", "m4a", outputFile.getAbsolutePath(), -1, true);
					activity.previewAudio(ai, true);
				}
				break;
			}
			case R.id.pause_recording: {
				if (recorder != null) {
					if (Build.VERSION.SDK_INT >= 24) {
						recorder.pause();
						state = 1;
						// Keeping the elapsed time lets the next RecordTimer continue from it
						// instead of from zero.
						elapsedBeforePause = elapsedTime;
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
					}
					else {
						// Below API 24 there is no pause, so the take is stopped and can then only
						// be accepted, played or replaced.
						recorder.stop();
						state = 2;
						elapsedBeforePause = elapsedTime;
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
					}
				}
				break;
			}
			case R.id.resume_recording: {
				// elapsedBeforePause is left as it is, so a take paused at 5 s counts on from 5 s.
				if (Build.VERSION.SDK_INT >= 24) {
					recorder.resume();
					timer = new RecordTimer(this, 100 * 100 * 1000, 100);
					timer.start();
					state = 0;
				}
				break;
			}
			case R.id.stop_recording: {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					// A stop before any audio was captured fails and leaves no valid take.
					outputFile.delete();
				}
				state = 2;
				// The total is kept so the clock can still show the length of the finished take.
				elapsedBeforePause = elapsedTime;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				break;
			}
		}
		
		updateButtons();
	}
}
