/*
 * Runs the audio editing screen. It loads the activity's audio items into native sources, then
 * builds a shared TrackEditor or rebinds the existing one, and routes toolbar and filter-bar
 * clicks into edits of the editor's segment lists. After each edit, pushFiltersToNative and
 * pushTrimsToNative flatten the visible segments into arrays for the native layer, and in edit
 * mode 0 they also update the player's duration. Undo and redo move edit modes between the
 * activity's undoStack and redoStack, and move segment groups between allSegments and
 * removedSegments. mainActivity and rootView are set in onActivityCreated and cleared in
 * onDestroyView, so the methods that use them need a live view.
 */
package app.edition;

import app.util.AppUtils;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import app.audio.AudioPlayer;
import app.audio.AudioSampleSource;
import app.audio.ListenerAdapter;
import app.audio.LoadAudioTask;
import app.audio.PositionInfo;
import app.audio.TrackEditor;
import app.audio.segment.GainSegment;
import app.audio.segment.PitchSegment;
import app.audio.segment.Segment;
import app.audio.segment.SilenceSegment;
import app.audio.segment.SmoothDecaySegment;
import app.audio.segment.SmoothRampSegment;
import app.audio2.DialogListener;
import app.audio2.PlayerControls;
import app.audio2.TrackSelection;
import app.audio2.ZoomSeekListener;
import app.dialog.ExportDialog;
import com.google.android.gms.ads.AdView;

import com.dranolio.audio.WaveformView;
import com.dranolio.myviews.RulerDecimal;
import com.dranolio.myviews.SoundTrackLayout;
import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The editing screen. Its TrackEditor is stored on the activity as trackEditor so a recreated
 * fragment can rebind it. The undo and redo stacks are the activity's undoStack and
 * redoStack, which hold one edit mode per step.
 */
public class EditionFragment extends BaseAudioFragment {

    /**
     * Set from getActivity in onActivityCreated and nulled in onDestroyView. releaseEditor returns
     * early when it is null, but the other methods dereference it directly.
     */
    public MainActivity mainActivity;
    /**
     * The inflated fragment view. Every toolbar and filter button is looked up through it, so it
     * must be set before any UI method runs.
     */
    public View rootView;

    /**
     * Records whether pauseIfPlaying actually stopped playback, so that resumeIfPlaying restarts
     * only in that case. Opening the volume slider clears it.
     */
    public boolean resumePlayback = false;
    /**
     * Set once an audio load is posted in applyAudioSources. While it is true, handleBackPress and
     * onLeave cancel native work instead of navigating.
     */
    public boolean processing = false;
    public boolean wasPlaying = false;
    public PlayerControls playerController = null;
    public SoundTrackLayout soundTrackLayout = null;
    /**
     * Created in onActivityCreated on the calling thread's looper. exitEditor posts its two-second
     * exit timeout through it.
     */
    public Handler handler = null;
    /**
     * Keeps the tag passed to onLeave while processing, after native work has been told to cancel.
     */
    public String pendingTag = null;
    /**
     * Set by handleBackPress during processing, together with JNI.cancelRequested.
     */
    public boolean cancelRequested = false;
    /**
     * Lets only one of the two exit paths in exitEditor (timeout or completion callback) release
     * the editor and navigate. While it is true, handleBackPress does not start another exit.
     */
    public boolean exitPending = false;
    public static int defaultMode = 2;
    public static int[] locationBuffer = new int[2];

    /**
     * Tears down the editing session. It closes an open selection, discards history through
     * resetEdits, releases and detaches the TrackEditor, clears the audio items and native
     * sources, drops the waveform's sound file and empties temp_audio under the app files
     * directory.
     */
    public final void releaseEditor() {
        if (mainActivity == null) return;

        mainActivity.collapseSearchPanel();

        TrackEditor editor = mainActivity.trackEditor;
        // reset is false, so the toolbar layout and the editor's edit state are left as they are
        // while the editor is torn down.
        if (editor != null && editor.selectionOpen) closeFilterEditor(editor, false);

        // resetEdits needs the editor still attached, because it resets it and pushes its trims.
        // That is why it runs before the release below.
        if (mainActivity.undoStack.size() > 0 || mainActivity.redoStack.size() > 0) {
            resetEdits();
        }

        // Read again after resetEdits rather than reusing the earlier local, so the release acts
        // on whatever editor the activity holds now.
        editor = mainActivity.trackEditor;
        if (editor != null) {
            editor.release();
            mainActivity.trackEditor = null;
        }

        // The item list and the native sources are cleared together, so the next applyAudioSources
        // starts from an empty set on both sides.
        mainActivity.audioItems.clear();
        JNI.releaseAudioVideoSources(0, true);

        WaveformView waveform = soundTrackLayout.waveform;
        if (waveform.soundFile != null) {
            waveform.soundFile = null;
        }

        // The directory is created when absent and then passed to deleteRecursive.
        File tempDir = new File(mainActivity.getFilesDir(), "temp_audio");
        if (!tempDir.exists()) tempDir.mkdirs();
        AppUtils.deleteRecursive(tempDir);
    }

    /**
     * Returns the editor to its unedited state and sends its trims and filters to the native side
     * as they stand after reset. It then empties both history stacks. The stacks are cleared even
     * when there is no editor, and the buttons are refreshed last so that they show the empty
     * stacks.
     */
    public void resetEdits() {
        TrackEditor editor = mainActivity.trackEditor;
        if (editor != null) {
            editor.reset();
            pushTrimsToNative(editor);
        }
        mainActivity.undoStack.clear();
        mainActivity.redoStack.clear();
        updateUndoRedoButtons();
    }

    /**
     * Runs after each new edit. Once a new step exists, the undone steps in redoStack and the
     * segments waiting in removedSegments can no longer be redone, so both are dropped together
     * and the redo side of the two lists stays in step.
     */
    public final void clearRedoStack() {
        mainActivity.redoStack.clear();
        TrackEditor editor = mainActivity.trackEditor;
        if (editor != null) editor.removedSegments.clear();
        updateUndoRedoButtons();
    }

    /**
     * Undo is enabled only while undoStack has entries, and redo only while
     * redoStack has entries.
     */
    public final void updateUndoRedoButtons() {
        if (mainActivity.undoStack.size() > 0) {
            mainActivity.enableQuickMenuButton(rootView.findViewById(R.id.fil_undo));
        } else {
            mainActivity.disableQuickMenuButton(rootView.findViewById(R.id.fil_undo));
        }

        if (mainActivity.redoStack.size() > 0) {
            mainActivity.enableQuickMenuButton(rootView.findViewById(R.id.fil_redo));
        } else {
            mainActivity.disableQuickMenuButton(rootView.findViewById(R.id.fil_redo));
        }
    }

    public void exitEditor() {
        // Native work is told to cancel and is stopped before any release, so nothing native is
        // still running against the sources that releaseEditor frees.
        JNI.cancelRequested = true;
        JNI.stopItJni(true);

        if (mainActivity.trackEditor != null) {
            // Set before either exit path is armed. The first path to run finds it true, clears it
            // and exits; the other then finds it false and does nothing.
            exitPending = true;
            // Leaves anyway if the editor has not finished after two seconds
            handler.postDelayed(() -> {
                if (exitPending) {
                    exitPending = false;
                    releaseEditor();
                    mainActivity.openFragment(this.getBackFragment());
                }
            }, 2000L);

            // The job callback likewise acts only if the timeout has not already left.
            AudioPlayer.CompletionListener callback = () -> {
                if (exitPending) {
                    exitPending = false;
                    releaseEditor();
                    mainActivity.openFragment(this.getBackFragment());
                }
            };

            TrackEditor trackEditor = mainActivity.trackEditor;
            // If prepareAndRun completes at once, the callback still sees exitPending set and
            // exits, and the timeout posted above then becomes a no-op.
            trackEditor.prepareAndRun(callback);
        } else {
            // With no editor there is nothing to wait for, so the release and the navigation
            // happen at once.
            releaseEditor();
            mainActivity.openFragment(this.getBackFragment());
        }
    }

    /**
     * Must follow a matching pauseIfPlaying. Otherwise resumePlayback may still hold a value from
     * an earlier pause and toggle playback unexpectedly.
     */
    public final void resumeIfPlaying() {
        if (resumePlayback) playerController.togglePlayPause();
    }

    /**
     * Pauses through the same toggle that resumeIfPlaying uses, and records in resumePlayback
     * whether it did. Calling it while already paused leaves playback alone and sets the flag to
     * false.
     */
    public final void pauseIfPlaying() {
        if (playerController.isPlaying()) {
            playerController.togglePlayPause();
            resumePlayback = true;
        } else {
            resumePlayback = false;
        }
    }

    /**
     * With a filter selection open (editor.selectionOpen), the selection tools replace the normal
     * ones and the two bars split the space evenly.
     */
    public final void setTrimModeUi() {
        TrackEditor editor = mainActivity.trackEditor;
        LinearLayout barTop;
        LinearLayout barBottom;
        // Depends only on editor.selectionOpen. With no editor the normal tool set is shown.
        if (editor != null && editor.selectionOpen) {
            rootView.findViewById(R.id.fil_show_voice_markers).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_global_volume).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_undo).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_redo).setVisibility(View.GONE);
            rootView.findViewById(R.id.qm_produce).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_trim).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_clear_selected_area).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_ok).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_cancel).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_fade_in).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_fade_out).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_attenuator).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_smooth_attenuator).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_move_start_marker).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_play_selection).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_move_end_marker).setVisibility(View.VISIBLE);

            barTop = rootView.findViewById(R.id.bottom_menu_1th);
            barBottom = rootView.findViewById(R.id.bottom_menu_2th);
            LinearLayout.LayoutParams topLp = (LinearLayout.LayoutParams) barTop.getLayoutParams();
            LinearLayout.LayoutParams bottomLp = (LinearLayout.LayoutParams) barBottom.getLayoutParams();
            topLp.weight = 5f;
            bottomLp.weight = 5f;
            // The bottom buttons fade in over 300 ms only on entering selection mode. Leaving it
            // does not animate.
            mainActivity.fadeIn(rootView.findViewById(R.id.bottom_buttons), 300);
        } else {
            rootView.findViewById(R.id.fil_show_voice_markers).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_global_volume).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_undo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_redo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.qm_produce).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_trim).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_clear_selected_area).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_ok).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_cancel).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_fade_in).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_fade_out).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_attenuator).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_smooth_attenuator).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_move_start_marker).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_play_selection).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_move_end_marker).setVisibility(View.GONE);

            barTop = rootView.findViewById(R.id.bottom_menu_1th);
            barBottom = rootView.findViewById(R.id.bottom_menu_2th);
            LinearLayout.LayoutParams topLp = (LinearLayout.LayoutParams) barTop.getLayoutParams();
            LinearLayout.LayoutParams bottomLp = (LinearLayout.LayoutParams) barBottom.getLayoutParams();
            // Outside selection mode the first bar takes weight 10 and the second weight 0, so
            // only the first bar takes up space.
            topLp.weight = 10f;
            bottomLp.weight = 0f;
        }
    }

    /**
     * Enables the zoom, export, selection and volume buttons and the player only while a
     * TrackEditor exists. Without one, the slider and both time labels reset to zero and the
     * player menu dims to 0.3 opacity. In both cases undo and redo are refreshed last.
     */
    public final void updatePlayerControls() {
        if (mainActivity.trackEditor != null) {
            mainActivity.enableQuickMenuButton(rootView.findViewById(R.id.qm_zoom));
            mainActivity.enableQuickMenuButton(rootView.findViewById(R.id.qm_produce));
            mainActivity.enableQuickMenuButton(rootView.findViewById(R.id.fil_show_voice_markers));
            mainActivity.enableQuickMenuButton(rootView.findViewById(R.id.fil_global_volume));

            PlayerControls controller = playerController;
            controller.playButton.setEnabled(true);
            controller.slider.setEnabled(true);
            // The player fragment's view can be null if that fragment has not created its view
            // yet, so the alpha change is skipped in that case.
            View playerMenu = controller.fragment.getView();
            if (playerMenu != null) {
                playerMenu.findViewById(R.id.player_menu).setAlpha(1f);
            }
        } else {
            mainActivity.disableQuickMenuButton(rootView.findViewById(R.id.qm_zoom));
            mainActivity.disableQuickMenuButton(rootView.findViewById(R.id.qm_produce));
            mainActivity.disableQuickMenuButton(rootView.findViewById(R.id.fil_show_voice_markers));
            mainActivity.disableQuickMenuButton(rootView.findViewById(R.id.fil_global_volume));

            PlayerControls controller = playerController;
            controller.playButton.setEnabled(false);
            controller.slider.setProgress(0);
            controller.slider.setEnabled(false);
            controller.currentTimeView.setText("0:00");
            controller.totalTimeView.setText("0:00");
            View playerMenu = controller.fragment.getView();
            if (playerMenu != null) {
                playerMenu.findViewById(R.id.player_menu).setAlpha(0.3f);
            }
        }
        updateUndoRedoButtons();
    }

    /**
     * Reconciles the editor with the activity's audio items. When hasUncheckedItems reports
     * pending items, it reloads every item into native sources, drops the ones that fail and
     * builds a new TrackEditor that loads its audio asynchronously. Otherwise, if an editor
     * already exists, it rebinds that editor to this fragment's layout and restores the saved
     * scroll and playback position.
     */
    public void applyAudioSources() {
        TrackEditor editor = mainActivity.trackEditor;
        // reset is true here, so the toolbar also switches back to the normal tool set.
        if (editor != null && editor.selectionOpen) closeFilterEditor(editor, true);

        boolean hasUnchecked = mainActivity.hasUncheckedItems();
        if (hasUnchecked) {
            // A new load starts at the track's beginning, so the position saved by onPause is
            // discarded.
            mainActivity.savedPosition = null;

            editor = mainActivity.trackEditor;
            if (editor != null) {
                editor.reset();

                // Walking the indices backwards lets remove(i) take out entries without shifting
                // the ones still to be visited. Each entry equal to the current edit mode is
                // dropped, so with mode 0 an undoStack of [0, 1, 0] becomes [1].
                int mode = editor.editMode;
                int i = mainActivity.undoStack.size();
                while (--i >= 0) {
                    if (mainActivity.undoStack.get(i) == mode) {
                        mainActivity.undoStack.remove(i);
                    }
                }

                i = mainActivity.redoStack.size();
                while (--i >= 0) {
                    if (mainActivity.redoStack.get(i) == mode) {
                        mainActivity.redoStack.remove(i);
                    }
                }

                // Sends the reset editor's trims and filters to the native side. Because the mode
                // here is the editor's own, the player duration is refreshed in mode 0.
                pushTrimsToNative(editor);
            }
        }

        if (hasUnchecked) {
            ArrayList<String> names = new ArrayList<>();
            int total = mainActivity.audioItems.size();
            int[] flags = new int[total];
            int idx = 0;

            // Each item's position is set to its list index, names follow list order, and all
            // flags are zero. For three items the positions are 0, 1, 2 and flags is {0, 0, 0}.
            for (int i = 0; i < mainActivity.audioItems.size(); i++) {
                TrackSelection selection = mainActivity.audioItems.get(i);
                selection.position = idx;
                names.add(selection.name);
                flags[idx] = 0;
                idx++;
            }

            int loaded = JNI.setAudioSources(names.toArray(new String[0]), flags);

            // When the returned count differs from the number of names sent, each item whose
            // source isSourceLoaded reports as not loaded is removed. The loop walks backwards so
            // removals keep the unvisited indices valid, and then a single alert is shown.
            if (loaded != total) {
                int j = mainActivity.audioItems.size();
                while (--j >= 0) {
                    String name = mainActivity.audioItems.get(j).name;
                    if (!JNI.isSourceLoaded(name)) {
                        mainActivity.audioItems.remove(j);
                    }
                }

                MainActivity activity = mainActivity;
                String title = getString(R.string.sorry);
                String message = getString(R.string.couldnt_open_audio);
                String okButton = activity.getString(R.string.alert_ok_button);
                activity.showConfirmDialog(title, message, okButton, "", true, new DialogListener(activity));
            }

            // Checked again because failed items may just have been removed. A new editor is built
            // only if pending items remain.
            if (mainActivity.hasUncheckedItems()) {
                TrackEditor existing = mainActivity.trackEditor;
                // The old editor is released before the activity's reference to it is overwritten.
                if (existing != null) existing.release();

                mainActivity.trackEditor = new TrackEditor(mainActivity, soundTrackLayout);
                mainActivity.trackEditor.zoomLevel = mainActivity.zoomLevel;
                // Edit mode 0 is the mode in which pushTrimsToNative also recalculates the
                // player's duration and the project's totalFrames.
                mainActivity.trackEditor.editMode = 0;
                mainActivity.trackEditor.hostCallback = editorListener;

                ArrayList<String> sourceNames = new ArrayList<>();
                for (TrackSelection selection : mainActivity.audioItems) {
                    sourceNames.add(selection.name);
                }

                String[] nameArray = sourceNames.toArray(new String[0]);
                int[] positions = new int[mainActivity.audioItems.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = mainActivity.audioItems.get(i).position;
                }

                // The order matters: views are bound, then the progress circle is found, then the
                // project is created with an adapter back to the editor, and only then is loading
                // posted to the waveform's queue. The spinner and the processing flag are set
                // while that task is pending.
                mainActivity.trackEditor.bindViews(false);
                mainActivity.trackEditor.progressCircle = mainActivity.trackEditor.layout.findViewById(R.id.progress);
                TrackEditor trackEditor = mainActivity.trackEditor;
                trackEditor.project = new AudioSampleSource(trackEditor.activity, trackEditor.editMode, new ListenerAdapter(trackEditor));
                trackEditor.waveform.post(new LoadAudioTask(trackEditor));
                soundTrackLayout.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                processing = true;
            }
        }

        // This rebind path runs only when no pending items were found and an editor survives, for
        // example when the fragment's view has been recreated.
        if (!hasUnchecked && mainActivity.trackEditor != null) {
            soundTrackLayout.setVisibility(View.VISIBLE);
            // Posted to the waveform so that the rebind runs on a later pass of the main loop,
            // after onActivityCreated has returned.
            soundTrackLayout.waveform.post(() -> {
                TrackEditor trackEditor = mainActivity.trackEditor;
                SoundTrackLayout trackLayout = soundTrackLayout;
                // With no layout, the editor drops its view references. With a different layout
                // instance, it switches to that layout and rebinds its views.
                if (trackLayout == null) {
                    trackEditor.waveform = null;
                    trackEditor.layout = null;
                } else if (trackLayout != trackEditor.layout) {
                    trackEditor.layout = trackLayout;
                    trackEditor.bindViews(true);
                }

                mainActivity.trackEditor.hostCallback = editorListener;
                // Both callbacks are pointed at this fragment instance, replacing any that refer
                // to an earlier fragment.
                mainActivity.trackEditor.editorState = new EditorListener(this);
                // Restores the scroll origin, delta and playhead pixel that onPause stored.
                if (mainActivity.savedPosition != null) {
                    trackEditor = mainActivity.trackEditor;
                    mainActivity.trackEditor.scrollOrigin = mainActivity.savedPosition.scrollOrigin;
                    mainActivity.trackEditor.scrollDelta = mainActivity.savedPosition.scrollDelta;
                    trackEditor.waveform.setPlayback(mainActivity.savedPosition.playbackPos);
                    trackEditor.updateView();
                }

                mainActivity.trackEditor.refreshAll();
                mainActivity.trackEditor.reloadVisible();
                mainActivity.trackEditor.redraw();
                mainActivity.trackEditor.updateMaxBound();

                // The playhead pixel is converted to seconds for the player. Without a saved
                // position the player seeks to 0.
                float seekPos = 0f;
                if (mainActivity.savedPosition != null) {
                    int pos = mainActivity.savedPosition.playbackPos;
                    seekPos = mainActivity.trackEditor.waveform.pixelsToSeconds(pos);
                }
                playerController.seekTo(seekPos);
            });

            // Runs synchronously, before the posted block above, so the player is bound to the
            // editor before the restored seek.
            playerController.bindPlayer(mainActivity.trackEditor);
        }
    }

    /**
     * Created once per fragment instance and assigned as hostCallback to each editor this fragment
     * creates or rebinds.
     */
    public final TrackEditor.HostCallback editorListener = new EditorHandle(this);

    /**
     * The editor's hostCallback, through which it reaches this fragment.
     */
    public static class EditorHandle implements TrackEditor.HostCallback {
        public final EditionFragment owner;

        public EditorHandle(EditionFragment owner) {
            this.owner = owner;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fr_edition, container, false);
    }

    /**
     * Handles the two quick-menu buttons. Zoom stores the anchor the editor will keep fixed and
     * opens a zoom slider overlay; export opens ExportDialog.
     */
    public final void onToolbarClick(View view) {
        switch (view.getId()) {
            case R.id.qm_zoom: {
                mainActivity.collapseSearchPanel();
                TrackEditor editor = mainActivity.trackEditor;
                if (editor != null) {
                    // The anchor is the playhead when it is on screen. Its x stays where it is if
                    // it lies in the middle half of the view and moves to the centre otherwise.
                    // With width 800, an offset of 100 is under 200, so zoomAnchorX becomes 400;
                    // an offset of 300 is kept as 300.
                    int pos = editor.currentPlayPos();
                    int offset = pos - editor.getScrollOffset();
                    int width = editor.waveform.getWidth();

                    if (offset < 0 || offset > width) {
                        // When the playhead is off screen, the anchor becomes the centre of the
                        // visible area. If that lies beyond maxScroll it falls back to half of
                        // maxScroll.
                        pos = editor.getScrollOffset() + width / 2;
                        if (pos > editor.maxScroll) {
                            pos = editor.maxScroll / 2;
                        }
                        editor.zoomAnchorFrame = editor.waveform.pixelsToFrames(pos);
                        editor.zoomAnchorX = width / 2;
                    } else {
                        editor.zoomAnchorFrame = editor.waveform.pixelsToFrames(pos);
                        if ((offset < width / 4.0f) || (offset > (width * 0.75f))) {
                            editor.zoomAnchorX = width / 2;
                        } else {
                            editor.zoomAnchorX = offset;
                        }
                    }

                    // The selection bounds are stored as frames, because pixel positions change
                    // with the zoom scale.
                    if (editor.selectedSegment != null) {
                        editor.zoomSelStartFrame = editor.waveform.pixelsToFrames(editor.selStart);
                        editor.zoomSelEndFrame = editor.waveform.pixelsToFrames(editor.selEnd);
                    }
                }

                MainActivity activity = mainActivity;
                RelativeLayout container = activity.findViewById(R.id.fragment_container);
                TrackEditor current = activity.trackEditor;
                // The slider runs from 0 to 4 and is the inverse of the waveform zoom level, so
                // level 0 sits at the right end. With no editor it starts in the middle at 2.
                int zoomProgress = current != null ? 4 - current.waveform.getZoomLevel() : 2;
                SeekBar zoomBar = new SeekBar(activity);
                zoomBar.setMax(4);
                zoomBar.setProgress(zoomProgress);
                zoomBar.setBackgroundResource(R.drawable.selector_slider_bg);
                int sliderHeight = activity.getResources().getDimensionPixelSize(R.dimen.volume_slider_height);
                FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sliderHeight);
                barLp.gravity = Gravity.CENTER;
                // The side margins are half the slider height.
                barLp.rightMargin = barLp.leftMargin = sliderHeight / 2;
                FrameLayout overlay = new FrameLayout(activity);
                // The global_slider id is what handleBackPress and onLeave look for to dismiss the
                // overlay. A tap on the dim background removes it as well.
                overlay.setId(R.id.global_slider);
                overlay.setBackgroundColor(0x66000000);
                RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                overlayLp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                zoomBar.setOnSeekBarChangeListener(new ZoomSeekListener(activity));
                overlay.setOnClickListener(v -> activity.removeSliderWithFading(v));
                overlay.addView(zoomBar, barLp);
                container.addView(overlay, overlayLp);
                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setInterpolator(new DecelerateInterpolator());
                fade.setDuration(300L);
                overlay.setAnimation(fade);
                break;
            }
            case R.id.qm_produce: {
                mainActivity.collapseSearchPanel();
                MainActivity activity = mainActivity;
                ExportDialog dialog = new ExportDialog();
                dialog.setCancelable(true);
                // The dialog's two values go straight to the activity's startProduction.
                dialog.listener = (value, extra) -> activity.startProduction(value, extra);
                activity.showDialogFragment(dialog, "VideoName");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches each filter-bar button by view id and does nothing when no editor exists. The
     * trim popup's buttons call back into this method with their own ids.
     */
    public final void onFilterSelected(int viewId) {
        TrackEditor editor = mainActivity.trackEditor;
        if (editor == null) return;

        switch (viewId) {
            case R.id.fil_trim: {
                // The trim button's window position is made relative to the fragment container,
                // because the popup overlay is added to that container. A container at (0, 200)
                // and a button at (300, 1500) give margins of 300 and 1300.
                RelativeLayout container = mainActivity.findViewById(R.id.fragment_container);
                int[] location = new int[2];
                container.getLocationInWindow(location);
                int containerX = location[0];
                int containerY = location[1];
                rootView.findViewById(R.id.fil_trim).getLocationInWindow(location);
                int trimX = location[0] - containerX;
                int trimY = location[1] - containerY;
                int spacing = getResources().getDimensionPixelSize(R.dimen.ten_dps);

                ImageButton insideButton = new ImageButton(new ContextThemeWrapper(mainActivity, R.style.QuickMenu), null, R.style.QuickMenu);
                insideButton.setImageResource(R.drawable.ic_trim_inside_24dp);
                insideButton.setId(R.id.fil_trim_inside);
                int buttonSize = getResources().getDimensionPixelSize(R.dimen.qm_button_size);
                FrameLayout.LayoutParams insideLp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
                insideLp.leftMargin = 0;
                insideLp.topMargin = 0;

                ImageButton outsideButton = new ImageButton(new ContextThemeWrapper(mainActivity, R.style.QuickMenu), null, R.style.QuickMenu);
                outsideButton.setImageResource(R.drawable.ic_trim_outside_24dp);
                outsideButton.setId(R.id.fil_trim_outside);
                FrameLayout.LayoutParams outsideLp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
                outsideLp.leftMargin = 0;
                outsideLp.topMargin = 0;

                FrameLayout buttonsLayout = new FrameLayout(mainActivity);
                buttonsLayout.setBackgroundResource(R.drawable.selector_rounded_square);
                FrameLayout.LayoutParams buttonsLp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
                buttonsLp.leftMargin = trimX;
                buttonsLp.topMargin = trimY;
                buttonsLayout.addView(insideButton, insideLp);
                buttonsLayout.addView(outsideButton, outsideLp);

                FrameLayout overlay = new FrameLayout(mainActivity);
                overlay.setId(R.id.global_slider);
                overlay.setBackgroundColor(0x44000000);
                RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                overlayLp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

                // Each popup button removes its grandparent overlay (button, then buttonsLayout,
                // then overlay) and then re-enters this method with fil_trim_inside or
                // fil_trim_outside.
                View.OnClickListener trimListener = v -> {
                    mainActivity.removeSliderWithFading((View) v.getParent().getParent());
                    onFilterSelected(v.getId());
                };
                insideButton.setOnClickListener(trimListener);
                outsideButton.setOnClickListener(trimListener);
                overlay.setOnClickListener(v -> mainActivity.removeSliderWithFading(v));
                overlay.addView(buttonsLayout, buttonsLp);
                container.addView(overlay, overlayLp);

                // Slides the second button out next to the first one
                int slideDistance = buttonSize + spacing;
                // Over 200 ms the second button's left margin goes from 0 to slideDistance, and
                // the container widens from buttonSize to twice buttonSize plus spacing. With
                // buttonSize 48 and spacing 10, slideDistance is 58; at margin 29 the fraction is
                // 0.5 and the width is 77.
                ValueAnimator animator = ValueAnimator.ofInt(0, slideDistance);
                animator.setDuration(200L);
                animator.addUpdateListener(animation -> {
                    int margin = outsideLp.leftMargin = (Integer) animation.getAnimatedValue();
                    outsideButton.setLayoutParams(outsideLp);
                    float fraction = margin / (slideDistance * 1.0f);
                    float baseWidth = buttonSize;
                    buttonsLp.width = (int) ((buttonSize + spacing) * fraction + baseWidth);
                    buttonsLayout.setLayoutParams(buttonsLp);
                });
                animator.start();

                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setInterpolator(new DecelerateInterpolator());
                fade.setDuration(200L);
                overlay.setAnimation(fade);
                break;
            }

            case R.id.fil_trim_inside: {
                AudioPlayer.CompletionListener trimCallback = () -> {
                    mainActivity.collapseSearchPanel();
                    // The selected segment must be in allSegments. Otherwise indexOf returns -1
                    // and remove(-1) throws.
                    editor.unloadOffscreen();
                    editor.expandGroup(editor.selectedSegment, true);

                    int idx = editor.allSegments.indexOf(editor.selectedSegment);
                    Segment original = editor.allSegments.remove(idx);
                    Segment replacement = new SilenceSegment(original.start, original.end);

                    // Every position, fade, link and mark field is copied, so the silence takes
                    // the original's place in its chain and in its undo group.
                    replacement.start = original.start;
                    replacement.end = original.end;
                    replacement.cutPoint = original.cutPoint;
                    replacement.offset = original.offset;
                    replacement.trimEnd = original.trimEnd;
                    replacement.fadeIn = original.fadeIn;
                    replacement.fadeOut = original.fadeOut;
                    replacement.next = original.next;
                    replacement.parent = original.parent;
                    replacement.prev = original.prev;
                    replacement.mark = original.mark;

                    // Segments that pointed at the removed original lose that link, because the
                    // original is no longer in the list.
                    for (Segment seg : editor.allSegments) {
                        if (seg.prev == original) {
                            seg.prev = null;
                        }
                    }

                    // The visible list is rebuilt without the original before the silence is
                    // inserted.
                    editor.rebuildVisible();
                    editor.insertSegment(replacement);
                    editor.selectedSegment = null;
                    editor.resetEdit();
                    editor.clearControlPoints();
                    editor.selectionOpen = false;
                    setTrimModeUi();
                    // The redo history is dropped before the new undo entry is pushed. The native
                    // trims are sent only after the segment lists are final.
                    clearRedoStack();

                    mainActivity.undoStack.add(editor.editMode);
                    updateUndoRedoButtons();
                    pushTrimsToNative(editor);
                    editor.resetEdit();
                };

                // The edit runs only once the player has stopped, inside the callback.
                playerController.stopPlaybackThen(trimCallback);
                break;
            }

            // Keeps only the selection by trimming everything before and after it. The player is
            // stopped first through stopPlaybackThen.
            case R.id.fil_trim_outside:
                playerController.stopPlaybackThen(() -> {
                    mainActivity.collapseSearchPanel();
                    Segment selected = editor.selectedSegment;
                    if (selected != null) {
                        int start = selected.start;
                        int end = selected.end;

                        // Turns the open selection into a committed filter first. When that
                        // records an undo step, lastBefore is the newest segment, and the trims
                        // join its group below.
                        boolean shifted = commitFilter(editor, false);
                        Segment lastBefore = shifted ? editor.allSegments.get(editor.allSegments.size() - 1) : null;

                        // Both silences get a mark equal to the allSegments size at this moment,
                        // which puts them in one undo group.
                        int markBase = editor.allSegments.size();
                        SilenceSegment left = new SilenceSegment(0, start);
                        left.fadeIn = left.start;
                        left.fadeOut = left.end;

                        int removedLength = left.getLength();
                        // The right part is placed in the coordinates that remain after the left
                        // part is cut. With start 1000, end 3000, totalFrames 10000 and a left
                        // length of 1000, it spans 2000 to 9000.
                        SilenceSegment right = new SilenceSegment(end - removedLength, editor.project.totalFrames - removedLength);
                        right.fadeIn = right.start;
                        right.fadeOut = right.end;

                        left.mark = markBase;
                        right.mark = markBase;

                        editor.unloadOffscreen();

                        int leftShift = left.getLength();
                        int rightShift = right.getLength();

                        // First pass: silences that start inside left, and other segments that end
                        // by left.end, are chained to left. Each segment still unchained that
                        // starts at or after left.start moves back by the left length.
                        for (Segment seg : editor.visibleSegments) {
                            if ((seg instanceof SilenceSegment) ? (seg.start >= left.start && seg.start <= left.end) : (seg.end <= left.end)) {
                                seg.prev = left;
                            }

                            if (seg.prev == null && seg.start >= left.start) {
                                seg.start -= leftShift;
                                seg.end -= leftShift;
                            }
                        }

                        editor.rebuildVisible();

                        // Second pass against right: non-silences that start at or after
                        // right.start, and silences that start inside right, are chained to right.
                        // Unchained segments from right.start onward move back by the right
                        // length.
                        for (Segment seg : editor.visibleSegments) {
                            if ((!(seg instanceof SilenceSegment)) ? !(seg.start < right.start) : (seg.start >= right.start && seg.start <= right.end)) {
                                seg.prev = right;
                            }

                            if (seg.prev == null && seg.start >= right.start) {
                                seg.start -= rightShift;
                                seg.end -= rightShift;
                            }
                        }

                        // Once both silences are added, the view scrolls to the start, the
                        // playhead goes to 0 and maxScroll is taken from the waveform's sample
                        // count.
                        editor.allSegments.add(left);
                        editor.allSegments.add(right);
                        editor.rebuildVisible();
                        editor.waveform.applyRegion(left);
                        editor.waveform.applyRegion(right);
                        editor.scrollOrigin = editor.scrollDelta = 0;
                        editor.waveform.setPlayback(0);
                        editor.layoutMarkers();
                        editor.redraw();
                        editor.maxScroll = editor.waveform.sampleCount;
                        editor.updateView();

                        if (lastBefore != null) {
                            // Both trims join the undo group of the committed filter
                            ArrayList<Segment> segs = editor.allSegments;
                            int newMark = segs.get(segs.size() - 1).mark;
                            int oldMark = lastBefore.mark;

                            // A lastBefore without a group (-1) simply takes the new mark.
                            // Otherwise its whole group is relabelled, so undo removes the filter
                            // and both trims as one step. For that reason no extra undoStack entry
                            // is pushed on this branch.
                            if (oldMark == -1) {
                                lastBefore.mark = newMark;
                            } else {
                                for (Segment seg : editor.allSegments) {
                                    if (seg.mark == oldMark) {
                                        seg.mark = newMark;
                                    }
                                }
                            }
                        } else {
                            mainActivity.undoStack.add(editor.editMode);
                            updateUndoRedoButtons();
                        }

                        editor.selectionOpen = false;
                        setTrimModeUi();
                        clearRedoStack();
                        pushTrimsToNative(editor);
                        editor.resetEdit();
                        // The player seeks to 0 to match the playhead reset above.
                        playerController.seekTo(0f);
                    }
                });
                break;

            case R.id.fil_clear_selected_area:
                mainActivity.collapseSearchPanel();
                // apply is true, so commitFilter first creates a segment over the selection before
                // committing it.
                commitFilter(editor, true);
                break;

            case R.id.fil_global_volume: {
                // The current global volume is saved before the slider can change it.
                mainActivity.savedVolume = MainActivity.globalVolume;
                RelativeLayout container = mainActivity.findViewById(R.id.fragment_container);
                int[] location = new int[2];
                container.getLocationOnScreen(location);
                int containerX = location[0];
                int containerY = location[1];
                rootView.findViewById(R.id.player_menu).getLocationOnScreen(location);
                int menuX = location[0] - containerX;
                int menuY = location[1] - containerY;
                // The two-argument inflate attaches layout_volume to the container, so its
                // global_slider frame can be found right after.
                getLayoutInflater().inflate(R.layout.layout_volume, container);
                FrameLayout sliderLayout = container.findViewById(R.id.global_slider);
                resumePlayback = false;
                VolumeSeekListener rulerListener = new VolumeSeekListener(this);
                int bgColor = AppUtils.getColor(mainActivity, R.color.details_bg);
                RulerDecimal ruler = sliderLayout.findViewById(R.id.volume_seeker_track_1);
                // The ruler is set up after layout. Each of the three loops multiplies a scale by
                // 10 until its value (lower bound 0, upper bound 200, step 10) becomes whole;
                // since all three are already whole, the scale stays 1. That gives 0 decimals and
                // a range of 0 to 200 in steps of 10.
                ruler.manualRange = true;
                ruler.post(() -> {
                    ruler.setBgColor(bgColor);
                    // Power of ten that turns the range bounds and the step into whole numbers
                    float scale = 1.0f;
                    for (float value = 0.0f; value - (int) value != 0.0f; value = 0.0f * scale) {
                        scale *= 10.0f;
                    }
                    ruler.scale = scale;
                    float maxScale = 1.0f;
                    for (float value = 200.0f; value - (int) value != 0.0f; value = 200.0f * maxScale) {
                        maxScale *= 10.0f;
                    }
                    if (maxScale > ruler.scale) {
                        ruler.scale = maxScale;
                    }
                    float stepScale = 1.0f;
                    for (float value = 10.0f; value - (int) value != 0.0f; value = 10.0f * stepScale) {
                        stepScale *= 10.0f;
                    }
                    if (stepScale > ruler.scale) {
                        ruler.scale = stepScale;
                    }
                    ruler.decimals = 0;
                    float divisor = 10.0f;
                    float currentScale;
                    // decimals counts the factors of 10 in the scale. A scale of 1 gives 0 and a
                    // scale of 100 would give 2.
                    while (true) {
                        currentScale = ruler.scale;
                        if (!(currentScale / divisor >= 1.0f)) {
                            break;
                        }
                        ruler.decimals++;
                        divisor *= 10.0f;
                    }
                    ruler.startValue = (int) (0.0f * currentScale);
                    ruler.maxValue = (int) (200.0f * currentScale);
                    ruler.step = (int) (10.0f * currentScale);
                    ruler.clampOffset();
                    ruler.setAlpha(0.8f);
                    // Whether playing now, not the flag a waveform touch left.
                    rulerListener.refreshPlaybackState();
                    ruler.setCurrentValue(MainActivity.globalVolume);
                });
                ruler.setRulerListener(rulerListener);
                FrameLayout seekBarContainer = sliderLayout.findViewById(R.id.seek_bar_container);
                FrameLayout.LayoutParams seekBarLp = (FrameLayout.LayoutParams) seekBarContainer.getLayoutParams();
                // The slider is placed at the player menu's position, measured relative to the
                // container on screen.
                seekBarLp.topMargin = menuY;
                seekBarLp.leftMargin = menuX;
                seekBarContainer.setLayoutParams(seekBarLp);
                sliderLayout.setOnClickListener(v -> mainActivity.removeSliderWithFading(v));
                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setInterpolator(new DecelerateInterpolator());
                fade.setDuration(300L);
                sliderLayout.setAnimation(fade);
                break;
            }

            case R.id.fil_redo: {
                // Redo mirrors undo: it pops redoStack and moves the newest removed group
                // back into allSegments.
                AudioPlayer.CompletionListener redoCallback = () -> {
                    if (mainActivity.redoStack.size() > 0) {
                        mainActivity.collapseSearchPanel();
                        // The popped edit mode goes back onto undoStack even when removedSegments
                        // is empty, so the two stacks keep the same total.
                        int lastUndo = mainActivity.redoStack.remove(mainActivity.redoStack.size() - 1);

                        TrackEditor ed = mainActivity.trackEditor;
                        int mark = -1;
                        boolean hasSilence = false;

                        if (ed.removedSegments.size() > 0) {
                            ed.unloadSegments();
                            // The newest removed segment is reattached. Its getType decides which
                            // native update follows.
                            Segment seg = ed.removedSegments.remove(ed.removedSegments.size() - 1);
                            mark = seg.getType();
                            hasSilence = seg instanceof SilenceSegment;

                            ed.attachSegment(seg);
                            int m = seg.mark;

                            // Segments sharing a mark belong to one operation and move together
                            if (m == 1879048192) {
                                // With this mark, the group goes straight into allSegments and the
                                // visible list is rebuilt once. Other marks go through
                                // attachSegment one segment at a time.
                                int i = ed.removedSegments.size() - 1;
                                while (i >= 0 && ed.removedSegments.get(i).mark == seg.mark) {
                                    Segment s = ed.removedSegments.remove(i);
                                    ed.allSegments.add(s);
                                    i--;
                                }
                                ed.rebuildVisible();
                            } else if (m != -1) {
                                int i = ed.removedSegments.size() - 1;
                                while (i >= 0 && ed.removedSegments.get(i).mark == seg.mark) {
                                    Segment s = ed.removedSegments.remove(i);
                                    hasSilence = hasSilence || (s instanceof SilenceSegment);
                                    ed.attachSegment(s);
                                    i--;
                                }
                            }

                            // Any silence in the group forces the heights to be recomputed and the
                            // type to be treated as 4, so the trims are sent.
                            if (hasSilence) {
                                ed.waveform.resetHeights();
                                ed.refreshAll();
                                mark = 4;
                            }

                            ed.reloadVisible();
                            ed.redraw();
                            ed.updateView();
                        }

                        mainActivity.undoStack.add(lastUndo);
                        // Type 4 sends trims through pushTrimsToNative, which also sends filters.
                        // Any other type sends only the filters.
                        if (mark == 4) {
                            pushTrimsToNative(ed);
                        } else {
                            pushFiltersToNative(ed);
                        }
                    }
                    updateUndoRedoButtons();
                };

                playerController.stopPlaybackThen(redoCallback);
                break;
            }

            case R.id.fil_undo: {
                // Undo pops an edit mode from undoStack onto redoStack and moves
                // the newest segment group from allSegments to the removed list. If no segments
                // remain, the entry still moves and filters are re-sent.
                AudioPlayer.CompletionListener undoCallback = () -> {
                    if (mainActivity.undoStack.size() > 0) {
                        mainActivity.collapseSearchPanel();
                        // The popped edit mode moves to redoStack, so a later redo can restore it.
                        int lastRedo = mainActivity.undoStack.remove(mainActivity.undoStack.size() - 1);

                        TrackEditor ed = mainActivity.trackEditor;
                        int mark = -1;
                        boolean hasSilence = false;

                        if (ed.allSegments.size() > 0) {
                            ed.unloadSegments();
                            Segment seg = ed.allSegments.remove(ed.allSegments.size() - 1);
                            hasSilence = seg instanceof SilenceSegment;

                            ed.recycleSegment(seg);
                            int m = seg.mark;

                            // With this mark, the group moves straight to removedSegments and the
                            // visible list is rebuilt once. Other marks go through recycleSegment
                            // one segment at a time.
                            if (m == 1879048192) {
                                int i = ed.allSegments.size() - 1;
                                while (i >= 0 && ed.allSegments.get(i).mark == seg.mark) {
                                    Segment s = ed.allSegments.remove(i);
                                    ed.removedSegments.add(s);
                                    i--;
                                }
                                ed.rebuildVisible();
                            } else if (m != -1) {
                                int i = ed.allSegments.size() - 1;
                                while (i >= 0 && ed.allSegments.get(i).mark == seg.mark) {
                                    Segment s = ed.allSegments.remove(i);
                                    hasSilence = hasSilence || (s instanceof SilenceSegment);
                                    ed.recycleSegment(s);
                                    i--;
                                }
                            }

                            if (hasSilence) {
                                ed.waveform.resetHeights();
                                ed.refreshAll();
                            }

                            ed.reloadVisible();
                            // maxScroll is recalculated from the sample count after the segments
                            // are removed.
                            ed.maxScroll = ed.waveform.sampleCount;
                            ed.updateMaxBound();
                            ed.redraw();
                            ed.updateView();

                            // mark now holds the popped segment's type. It stays -1 when
                            // allSegments was empty, so only the filters are re-sent.
                            mark = seg.getType();
                        }

                        mainActivity.redoStack.add(lastRedo);
                        if (mark == 4) {
                            pushTrimsToNative(ed);
                        } else {
                            pushFiltersToNative(ed);
                        }
                    }
                    updateUndoRedoButtons();
                };

                playerController.stopPlaybackThen(undoCallback);
                break;
            }

            case R.id.fil_fade_in:
                // Each filter tool creates its kind of segment between pauseIfPlaying and
                // resumeIfPlaying, so the native filter list is replaced while playback is halted.
                pauseIfPlaying();
                editor.createSegment(0);
                pushFiltersToNative(editor);
                resumeIfPlaying();
                break;

            case R.id.fil_fade_out:
                pauseIfPlaying();
                editor.createSegment(2);
                pushFiltersToNative(editor);
                resumeIfPlaying();
                break;

            case R.id.fil_attenuator:
                pauseIfPlaying();
                editor.createSegment(1);
                pushFiltersToNative(editor);
                resumeIfPlaying();
                break;

            case R.id.fil_smooth_attenuator:
                pauseIfPlaying();
                editor.createSegment(3);
                pushFiltersToNative(editor);
                resumeIfPlaying();
                break;

            case R.id.fil_show_voice_markers: {
                // Opens a selection. If a filter sits where the selection would start, that filter
                // is edited; otherwise a new selection is placed and a new segment is created over
                // it.
                editor.selectionOpen = true;
                int scrollPos = editor.scrollOrigin + editor.scrollDelta;
                // scrollPos is the left edge in pixels. center is the middle of the visible track,
                // or the middle of its remaining part when it ends sooner. With scrollPos 1000,
                // computeMaxScroll 1300 and width 800, center is 150 + 1000 = 1150.
                int center = Math.min(editor.computeMaxScroll() - scrollPos, editor.waveform.getWidth()) / 2 + scrollPos;

                int playPos = editor.waveform.getPlaybackPos();
                int playFrames = editor.waveform.pixelsToFrames(playPos);
                boolean updateSelection = true;

                // When the playhead is on screen inside a non-silence segment, that segment is
                // opened with addSegment. If nothing is selected after the loop, the selection
                // starts at zero width at the playhead.
                if (playPos >= scrollPos + 1 && playPos <= editor.waveform.getMeasuredWidth() + scrollPos) {
                    for (Segment seg : editor.visibleSegments) {
                        if (!(seg instanceof SilenceSegment) && playFrames >= seg.start && playFrames < seg.end) {
                            editor.addSegment(seg, playFrames);
                            updateSelection = false;
                            break;
                        }
                    }

                    if (editor.selectedSegment == null) {
                        editor.selStart = playPos;
                        editor.selEnd = playPos;
                        editor.focusCenter = playFrames;
                    }
                } else {
                    // half is one eighth of the visible width, or of the remaining track: 100 for
                    // a width of 800.
                    int half = Math.min(editor.waveform.getWidth(), editor.computeMaxScroll() - scrollPos) / 8;
                    Segment middleSeg = editor.segmentAt(center);
                    Segment target = null;

                    if (middleSeg != null && !middleSeg.looped) {
                        // Places the new selection beside the existing filter when there is room
                        if (editor.segmentAt(center + half) == null) {
                            center += half;
                        } else if (editor.segmentAt(center - half) == null) {
                            center -= half;
                        } else {
                            target = middleSeg;
                        }
                    } else {
                        target = middleSeg;
                    }

                    if (target != null) {
                        editor.addSegment(target, editor.waveform.pixelsToFrames(center));
                        updateSelection = false;
                    } else {
                        // A selection that would overlap a segment shrinks to a quarter, then to
                        // zero width. With half 100 that is 25 and then 0.
                        if (editor.segmentAt(center - half) != null || editor.segmentAt(center + half) != null) {
                            half /= 4;
                            if (editor.segmentAt(center - half) != null || editor.segmentAt(center + half) != null) {
                                half = 0;
                            }
                        }

                        editor.selStart = center - half;
                        editor.selEnd = center + half;
                        editor.focusCenter = editor.waveform.pixelsToFrames(center);
                    }
                }

                editor.layout.startMarker.setVisibility(View.VISIBLE);
                editor.layout.endMarker.setVisibility(View.VISIBLE);
                editor.layout.waveform.showSelection = true;
                editor.updateView();

                // A new segment is created only when no existing segment was opened above.
                if (updateSelection) {
                    mainActivity.trackEditor.createSegment(1);
                    mainActivity.trackEditor.hideEnvelope(false);
                }

                setTrimModeUi();
                break;
            }

            case R.id.fil_ok:
                pauseIfPlaying();
                // apply is false, so the selection is committed as it is.
                commitFilter(editor, false);
                pushFiltersToNative(editor);
                resumeIfPlaying();
                break;

            case R.id.fil_cancel:
                pauseIfPlaying();
                closeFilterEditor(editor, true);
                pushFiltersToNative(editor);
                resumeIfPlaying();
                break;

            case R.id.fil_move_start_marker: {
                // The playhead is clamped to 0..maxScroll. The end marker is pushed along if
                // needed so selStart never exceeds selEnd: with selEnd 500 and the playhead at
                // 700, both become 700.
                int playPos = editor.waveform.getPlaybackPos();
                if (playPos < 0) {
                    playPos = 0;
                }

                if (playPos > editor.maxScroll) {
                    playPos = editor.maxScroll;
                }

                editor.selStart = playPos;
                if (playPos > editor.selEnd) {
                    editor.selEnd = playPos;
                }

                editor.applySelection();
                editor.updateView();
                break;
            }

            case R.id.fil_move_end_marker: {
                // Mirrors the start marker. The start is pulled back with the end so the selection
                // never inverts.
                int playPos = editor.waveform.getPlaybackPos();
                if (playPos < 0) {
                    playPos = 0;
                }

                if (playPos > editor.maxScroll) {
                    playPos = editor.maxScroll;
                }

                editor.selEnd = playPos;
                if (playPos < editor.selStart) {
                    editor.selStart = playPos;
                }

                editor.applySelection();
                editor.updateView();
                break;
            }

            case R.id.fil_play_selection: {
                mainActivity.collapseSearchPanel();
                // Looping is turned on, then the player seeks to the selection start and toggles.
                // If it was already playing, the toggle pauses it.
                editor.loopEnabled = true;
                float seekTime = editor.waveform.pixelsToSeconds(editor.selStart);
                playerController.seekTo(seekTime);
                playerController.togglePlayPause();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        rootView = getView();
        mainActivity.currentFragment = this;
        mainActivity.setTitle(R.string.edit_music);

        // The drawer is unlocked and the clear-filters item shown while this screen is active.
        mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);

        NavigationView navView = mainActivity.findViewById(R.id.nav_view);
        MenuItem clearFiltersItem = navView.getMenu().findItem(R.id.nav_clear_filters);
        clearFiltersItem.setVisible(true);

        playerController = new PlayerControls(this);

        if (mainActivity.lastRequestCode == -1) {
            mainActivity.lastRequestCode = 2;
        }

        soundTrackLayout = rootView.findViewById(R.id.track_voice);
        soundTrackLayout.findViewById(R.id.progress).setVisibility(View.GONE);

        rootView.findViewById(R.id.qm_zoom).setOnClickListener(this::onToolbarClick);
        rootView.findViewById(R.id.qm_produce).setOnClickListener(this::onToolbarClick);

        rootView.findViewById(R.id.fil_show_voice_markers).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_global_volume).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_undo).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_redo).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_fade_in).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_fade_out).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_attenuator).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_smooth_attenuator).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_trim).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_clear_selected_area).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_ok).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_cancel).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_move_start_marker).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_move_end_marker).setOnClickListener(v -> onFilterSelected(v.getId()));
        rootView.findViewById(R.id.fil_play_selection).setOnClickListener(v -> onFilterSelected(v.getId()));

        // The toolbar states are set from the editor as it exists now, before applyAudioSources
        // may rebind it or replace it with one that is still loading.
        handler = new Handler();
        updateUndoRedoButtons();
        updatePlayerControls();
        setTrimModeUi();
        applyAudioSources();

        // Track height follows screen height: below 500 px uses the very small size and below 854
        // px the small size. Otherwise the first size isLargeScreen accepts is used, checked from
        // big_2 down. If none applies the height stays 0 and the layout keeps its own.
        boolean isVerySmallScreen = AppUtils.getScreenSize(mainActivity.getWindowManager().getDefaultDisplay()).y < 500;
        int trackHeight = 0;

        if (isVerySmallScreen) {
            trackHeight = getResources().getDimensionPixelSize(R.dimen.sound_track_height_very_small);
        } else if (AppUtils.getScreenSize(mainActivity.getWindowManager().getDefaultDisplay()).y < 854) {
            trackHeight = getResources().getDimensionPixelSize(R.dimen.sound_track_height_small);
        } else if (mainActivity.isLargeScreen(R.dimen.sound_track_height_big_2)) {
            trackHeight = getResources().getDimensionPixelSize(R.dimen.sound_track_height_big_2);
        } else if (mainActivity.isLargeScreen(R.dimen.sound_track_height_big_1)) {
            trackHeight = getResources().getDimensionPixelSize(R.dimen.sound_track_height_big_1);
        } else if (mainActivity.isLargeScreen(R.dimen.sound_track_height_big)) {
            trackHeight = getResources().getDimensionPixelSize(R.dimen.sound_track_height_big);
        }

        if (trackHeight != 0) {
            SoundTrackLayout trackLayout = rootView.findViewById(R.id.track_voice);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) trackLayout.getLayoutParams();
            lp.height = trackHeight;
            trackLayout.setLayoutParams(lp);
        }
    }

    /**
     * Commits the open selection and returns whether an undo step was recorded. The selection is
     * discarded instead when it equals its parent, or when it is a parentless gain at 1.0 and no
     * segment in allSegments has an offset or trimEnd. Either way the redo history is cleared, the
     * filters are sent and the waveform heights are rebuilt.
     */
    public final boolean commitFilter(TrackEditor editor, boolean apply) {
        boolean changed = true;
        if (apply) {
            editor.createSegment(1);
            Segment selected = editor.selectedSegment;
            // A segment created by apply starts at unity gain.
            if (selected instanceof GainSegment) {
                GainSegment gain = (GainSegment) selected;
                gain.gain = 1.0f;
            }
        }

        Segment selected = editor.selectedSegment;
        // selectedSegment must be non-null here. looped records whether the segment came from
        // apply, and the selection tool avoids placing a new selection beside looped segments.
        selected.looped = apply;
        Segment parent = selected.parent;
        boolean removeSelection = false;

        if (parent != null) {
            removeSelection = selected.isSameAs(parent);
        } else if (selected instanceof GainSegment) {
            boolean allDefault = true;
            Iterator<Segment> iter = editor.allSegments.iterator();
            while (iter.hasNext()) {
                Segment s = iter.next();
                if (s.offset != 0 || s.trimEnd != 0) {
                    allDefault = false;
                    break;
                }
            }
            GainSegment gain = (GainSegment) selected;
            if (allDefault && gain.gain == 1.0f) {
                removeSelection = true;
            }
        }

        if (removeSelection) {
            editor.deleteSelection();
            changed = false;
        } else {
            editor.expandGroup(editor.selectedSegment, false);
            editor.redraw();
            editor.selectedSegment = null;
            editor.clearControlPoints();
        }

        editor.selectionOpen = false;
        setTrimModeUi();

        if (changed) {
            mainActivity.undoStack.add(editor.editMode);
        }

        clearRedoStack();
        pushFiltersToNative(editor);
        editor.resetEdit();
        WaveformView waveform = editor.waveform;
        // The heights are cleared before computeHeights, so they are rebuilt from the measured
        // height before regions are applied to every non-silence segment.
        waveform.heights = null;
        waveform.computeHeights(waveform.getMeasuredHeight());

        for (Segment seg : editor.visibleSegments) {
            if (!(seg instanceof SilenceSegment)) {
                editor.waveform.applyRegion(seg);
            }
        }
        return changed;
    }

    /**
     * Discards the open selection. With reset true the toolbar and the editor's edit state are
     * restored as well.
     */
    public final void closeFilterEditor(TrackEditor editor, boolean reset) {
        editor.deleteSelection();
        editor.selectionOpen = false;
        if (reset) {
            setTrimModeUi();
            editor.resetEdit();
        }
    }

    @Override
    public void handleBackPress() {
        // Back is handled in priority order: cancel processing, dismiss an overlay, close a
        // selection, then exit. While exitPending is set, the exit step is skipped.
        if (processing) {
            cancelRequested = true;
            JNI.cancelRequested = true;
            JNI.stopItJni(true);
        } else if (mainActivity.findViewById(R.id.global_slider) != null) {
            mainActivity.removeSliderWithFading(mainActivity.findViewById(R.id.global_slider));
        } else {
            TrackEditor editor = mainActivity.trackEditor;
            if (editor != null && editor.selectionOpen) {
                closeFilterEditor(editor, true);
            } else if (!exitPending) {
                // The editor exits directly only when both histories are empty and no temporary
                // recording exists. Otherwise DeleteDialogListener handles the answer to a
                // confirmation.
                if (mainActivity.undoStack.size() <= 0 && mainActivity.redoStack.size() <= 0 && mainActivity.getTempRecordingFile() == null) {
                    exitEditor();
                } else {
                    mainActivity.showConfirmDialog("", this.getString(R.string.exit_confirmation), this.getString(R.string.yes), this.getString(R.string.no), true, new DeleteDialogListener(this));
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = mainActivity;
        AdView bannerAd = activity.bannerAd;
        // The banner, when present, is resumed and made visible each time the screen resumes.
        if (bannerAd != null) {
            bannerAd.resume();
            activity.bannerAd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * During processing, the tag is kept and native work cancelled. Otherwise the open
     * selection is closed without resetting the layout, and any slider overlay is removed.
     */
    @Override
    public void onLeave(String tag) {
        if (processing) {
            // The tag is stored before native work is cancelled.
            pendingTag = tag;
            JNI.cancelRequested = true;
            JNI.stopItJni(true);
        } else {
            mainActivity.collapseSearchPanel();
            TrackEditor editor = mainActivity.trackEditor;
            if (editor != null && editor.selectionOpen) {
                closeFilterEditor(editor, false);
            }

            View sliderView = mainActivity.findViewById(R.id.global_slider);
            if (sliderView != null) {
                mainActivity.removeSliderWithFading(sliderView);
            }
        }
    }

    @Override
    public void onPause() {
        mainActivity.collapseSearchPanel();

        // The scroll and playhead are saved before super.onPause. The PositionInfo is created once
        // and reused, and applyAudioSources reads it when the view is rebuilt.
        if (mainActivity.trackEditor != null) {
            if (mainActivity.savedPosition == null) {
                mainActivity.savedPosition = new PositionInfo();
            }

            TrackEditor editor = mainActivity.trackEditor;
            PositionInfo info = mainActivity.savedPosition;
            info.scrollOrigin = editor.scrollOrigin;
            info.scrollDelta = editor.scrollDelta;
            info.playbackPos = editor.waveform.getPlaybackPos();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // releaseEditor checks mainActivity for null after this. playerController is nulled too,
        // so no player call should follow.
        mainActivity = null;
        rootView = null;
        playerController = null;
    }

    public final void pushFiltersToNative(TrackEditor editor) {
        // Five values per filter: type, start, end and two parameters
        ArrayList<Float> segments = new ArrayList<>();
        Iterator<Segment> iter = editor.visibleSegments.iterator();

        while (iter.hasNext()) {
            Segment seg = iter.next();
            // The gain test is separate from the else-if chain below. A segment matching both the
            // GainSegment test and one of the later tests adds two five-value records.
            if (seg instanceof GainSegment) {
                segments.add(1.0f);
                segments.add((float) seg.start);
                segments.add((float) seg.end);
                GainSegment gain = (GainSegment) seg;
                segments.add(gain.gain);
                segments.add(gain.gain);
            }

            if (seg instanceof PitchSegment) {
                segments.add(3.0f);
                segments.add((float) seg.start);
                segments.add((float) seg.end);
                PitchSegment pitch = (PitchSegment) seg;
                segments.add(pitch.gain);
                segments.add(pitch.edgeGain);
            } else if (seg instanceof SmoothRampSegment) {
                segments.add(0.0f);
                segments.add((float) seg.start);
                segments.add((float) seg.end);
                SmoothRampSegment ramp = (SmoothRampSegment) seg;
                segments.add(ramp.startGain);
                segments.add(ramp.endGain);
            } else if (seg instanceof SmoothDecaySegment) {
                segments.add(2.0f);
                segments.add((float) seg.start);
                segments.add((float) seg.end);
                SmoothDecaySegment decay = (SmoothDecaySegment) seg;
                segments.add(decay.startGain);
                segments.add(decay.endGain);
            }
        }

        float[] flatArray;
        int size = segments.size();
        // The boxed values are copied into a primitive array. With no filters a zero-length array
        // is sent.
        if (size > 0) {
            flatArray = new float[size];
            int i = 0;
            for (float val : segments) {
                flatArray[i++] = val;
            }
        } else {
            flatArray = new float[0];
        }

        // The record count is the length divided by five: two filters give 10 floats and a count
        // of 2.
        JNI.updateFiltersArray(flatArray, flatArray.length / 5, editor.editMode);
    }

    public final void pushTrimsToNative(TrackEditor editor) {
        // Pairs of start and end frames of every removed part
        ArrayList<Integer> segments = new ArrayList<>();
        int total = 0;

        // Each silence's start is in the coordinates left after earlier cuts, so the running total
        // of earlier lengths maps it back to source frames. Taken in timeline order, silences at
        // 100 (length 50) and 300 (length 20) give the pairs (100, 150) and (350, 370).
        for (Segment seg : editor.visibleSegments) {
            if (seg instanceof SilenceSegment) {
                int len = editor.totalLength(seg);
                int start = seg.start;
                segments.add(start + total);
                segments.add(start + len + total);
                total += len;
            }
        }

        int[] intArray;
        int count = segments.size();
        if (count > 0) {
            intArray = new int[count];
            int j = 0;
            Iterator<Integer> iter = segments.iterator();
            while (iter.hasNext()) {
                int val = iter.next();
                intArray[j++] = val;
            }
        } else {
            intArray = new int[0];
        }

        // The pair count is half the array length. Filters are always sent right after the trims.
        JNI.updateTrimsArray(intArray, intArray.length / 2, editor.editMode);
        pushFiltersToNative(editor);

        // Only in edit mode 0, the removed frames are summed and the remaining duration is
        // computed in seconds. With sampleCount 441000, sampleRate 44100 and 88200 frames removed,
        // the duration is 8.0 s and the slider max is 8000 ms.
        if (editor.editMode == 0) {
            int removedFrames = 0;
            for (int i = 0; i < intArray.length; i += 2) {
                removedFrames += intArray[i + 1] - intArray[i];
            }

            AudioSampleSource project = editor.project;
            int remainingFrames = project.sampleCount - removedFrames;
            float duration = remainingFrames / (project.sampleRate * 1.0f);

            PlayerControls controller = playerController;
            controller.duration = duration;
            controller.slider.setMax((int) (duration * 1000.0f));
            // A position past the new end is clamped to the new duration, and the slider moves
            // with it.
            if (controller.position > controller.duration) {
                controller.position = controller.duration;
                controller.slider.setProgress((int) (controller.duration * 1000.0f));
            }
            controller.updateTotalTime();
            controller.updateCurrentTime();

            AudioSampleSource p = mainActivity.trackEditor.project;
            // totalFrames is set to the length after trims, which the keep-selection trim uses for
            // the end of its right-hand silence.
            p.totalFrames = p.sampleCount - removedFrames;
        }
    }
}
