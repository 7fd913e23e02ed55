/*
 * Drives the screen shown while AudioCreatorService renders an audio file and after it finishes.
 * onActivityCreated either restores a finished result from the created_audio_uri preference or
 * starts the service on a worker thread and registers a progress receiver. onAudioCreated saves
 * the result URI and title, then swaps the creating panel for the completed panel; the continue
 * button clears the saved URI, so the next visit starts a new render. onPause and onResume toggle
 * AudioCreatorService.showCompletionNotice, and onResume also finishes a pending continue.
 */
package app.edition;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.audio2.AudioFile;
import app.audio2.MediaTypes;
import app.audio2.ProgressReceiver;
import app.util.AppUtils;

import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dranolio.quicksongeditor.AudioCreatorService;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

import java.util.ArrayList;

public class CreatingAudioFragment extends BaseAudioFragment {

    public ProgressBar progressBar;
    public TextView leftText;
    public MainActivity activity;

    /**
     * Set in onActivityCreated; updateExtensionAndPanels reads views through it, so it must not
     * run earlier.
     */
    public View rootView = null;

    /**
     * Null until onAudioCreated stores the rendered file's URI; the play and share buttons resolve
     * it again on each click.
     */
    public Uri audioUri = null;

    /**
     * Set by the continue button; when an interstitial is shown instead of navigating, the next
     * onResume performs the navigation back.
     */
    public boolean continueRequested = false;

    // Inflates the screen layout.
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_creating_audio, container, false);
    }

    @Override
    public void onPause() {

        super.onPause();

        // onResume turns this flag back on and cancels any posted completion notification.
        AudioCreatorService.showCompletionNotice = false;
    }

    @Override
    public void onResume() {

        super.onResume();

        AudioCreatorService.showCompletionNotice = true;

        NotificationManager notificationManager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(AudioCreatorService.completionNotificationId);
        }

        // Navigates back for a continue that was left pending because an interstitial was shown.
        if (continueRequested) {

            activity.navigateBack(getBackFragment());
        }
    }

    public final void updateExtensionAndPanels() {

        // Stays empty when the URI cannot be resolved, and an empty extension also gets the m4a
        // background. Example: a path ending in .mp3 gives mp3, one ending in .wav gives m4a.
        String ext = "";

        AudioFile outAudioItem = activity.resolveAudio(audioUri);

        if( outAudioItem != null ) {

            if( outAudioItem.path.endsWith("mp3"))
                ext = "mp3";
            else
                ext = "m4a";
        }

        TextView txtExt = rootView.findViewById(R.id.extension);
        txtExt.setText(ext);

        if( ext.equals("mp3")) {

            rootView.findViewById(R.id.but_play_audio).setBackgroundResource(R.drawable.selector_mp3_bg);
        }
        else {

            rootView.findViewById(R.id.but_play_audio).setBackgroundResource(R.drawable.selector_m4a_bg);
        }

        View creatingPanel = rootView.findViewById(R.id.creating_panel);
        // The creating panel is hidden at once while the completed panel is faded in, with 300
        // passed to fadeIn.
        creatingPanel.setVisibility(View.GONE);

        View completedPanel = rootView.findViewById(R.id.completed_panel);

        activity.fadeIn(completedPanel, 300);
    }

    public final void onAudioCreated(Uri uri) {

        audioUri = uri;

        // Saving before the panel update means a recreated fragment finds the URI in
        // onActivityCreated and shows the completed state instead of rendering again.
        AppUtils.putPreference(activity, "created_audio_uri", audioUri.toString() );
        AppUtils.putPreference(activity, "created_audio_title", MediaTypes.audioName );

        // A failure while updating views is printed and swallowed; the saved preferences stay in
        // place.
        try {

            updateExtensionAndPanels();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // activity is assigned only here, and onResume, the click handler and
        // updateExtensionAndPanels all use it.
        activity = (MainActivity) getActivity();

        rootView = getView();
        progressBar = rootView.findViewById(R.id.bar);
        leftText = rootView.findViewById(R.id.left_text);
        progressBar.setMax(100);

        // One listener serves all five buttons and dispatches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View v) {

                if(v.getId() == R.id.but_play_audio || v.getId() == R.id.but_play_audio_2 ) {

                    AudioFile item = activity.resolveAudio(audioUri);

                    activity.previewAudio(item, true);

                }
                else if(v.getId() == R.id.but_share_audio) {

                    AudioFile item = activity.resolveAudio(audioUri);

                    activity.shareAudio( item );
                }
                else if(v.getId() == R.id.but_continue) {

                    continueRequested = true;

                    AppUtils.putPreference( activity,"created_audio_uri", null );

                    boolean displayedAd = false;

                    if( activity.interstitialAd != null ) {

                        // -1 means the last interstitial time has not yet been read
                        // from preferences, which default to 0.
                        if( activity.lastInterstitialTime == -1 ) {

                            activity.lastInterstitialTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("lastIntersTime", 0);
                        }

                        // Minutes since the last interstitial: one shown 2 minutes ago gives 2.0,
                        // so no ad appears and navigation happens at once; an ad needs a loaded
                        // interstitial and more than 3 minutes.
                        float min = (System.currentTimeMillis() - activity.lastInterstitialTime)/1000.0f/60.0f;

                        // whether the interstitial is ready to be shown
                        boolean loaded = activity.interstitialAd.isLoaded();

                        if( loaded ) {

                            if( min > 3.0f ) {

                                displayedAd = true;
                                activity.interstitialAd.show();
                                // The show time is kept on the activity and persisted as
                                // lastIntersTime, so the 3-minute gap holds across restarts.
                                activity.lastInterstitialTime = System.currentTimeMillis();
                                SharedPreferences.Editor editor = PreferenceManager
                                        .getDefaultSharedPreferences( activity )
                                        .edit();
                                editor.putLong( "lastIntersTime", activity.lastInterstitialTime );
                                editor.apply();
                            }
                        }
                    }

                    if( !displayedAd )
                        activity.navigateBack(getBackFragment());
                }
                else if(v.getId() == R.id.cancel_creation) {

                    // The flag is raised before the dialog opens, so it is already set while the
                    // user decides.
                    AudioCreatorService.renderPaused = true;

                    activity.showConfirmDialog("", getString(R.string.cancel_audio_creation), getString(R.string.yes),
                            getString(R.string.no), true, new CancelDialogListener( CreatingAudioFragment.this ) );
                }
            }
        };

        rootView.findViewById(R.id.but_play_audio).setOnClickListener(clickListener);
        rootView.findViewById(R.id.but_play_audio_2).setOnClickListener(clickListener);
        rootView.findViewById(R.id.cancel_creation).setOnClickListener(clickListener);
        rootView.findViewById(R.id.but_share_audio).setOnClickListener(clickListener);
        rootView.findViewById(R.id.but_continue).setOnClickListener(clickListener);

        activity.currentFragment = this;

        View creatingSongs = rootView.findViewById(R.id.creating_panel);
        // Keeps the progress panel laid out left to right even under right-to-left locales.
        ViewCompat.setLayoutDirection(creatingSongs, ViewCompat.LAYOUT_DIRECTION_LTR);

        // A saved URI means a render already finished, for example before the fragment was
        // recreated, so its title is restored and no new render starts.
        String uriSt = AppUtils.getPreference( activity,"created_audio_uri", null );
        if( uriSt != null ) {

            MediaTypes.audioName =  AppUtils.getPreference( activity,"created_audio_title", "");
            activity.setTitle(MediaTypes.audioName);

            Uri savedAudioUri = Uri.parse( uriSt );

            onAudioCreated( savedAudioUri );
        }
        else {

            activity.setTitle(MediaTypes.audioName);

            // Passed as the audioParams extra in this order: render path, audio name, mime type.
            final ArrayList<String> srcs = new ArrayList<>();

            srcs.add(MediaTypes.renderPath);
            srcs.add(MediaTypes.audioName);
            srcs.add(MediaTypes.mimeType);

            // The service is started off the main thread; on Android O and later it must be
            // started as a foreground service.
            new Thread( () -> {

                try {

                    Intent intent = new Intent(activity, AudioCreatorService.class);
                    intent.putExtra("audioParams", srcs );

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        activity.startForegroundService(intent);
                    else
                        activity.startService(intent);

                } catch (Exception e) {

                    // If the first start throws, it is retried once without the audioParams extra.
                    Intent intent = new Intent(activity, AudioCreatorService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        activity.startForegroundService(intent);
                    else
                        activity.startService(intent);
                }

                // Rendering is flagged after either start attempt, including the retry.
                MainActivity.setRendering(activity, true);

            }).start();

            // registers the converter progress receiver once
            CreatedListener createdListener = new CreatedListener(this);

            if( activity.progressReceiver == null ) {

                activity.progressReceiver = new ProgressReceiver(activity, createdListener);
                // LocalBroadcastManager delivers only broadcasts sent inside this app, here those
                // with the action int_from_converter.
                LocalBroadcastManager.getInstance(activity).registerReceiver(activity.progressReceiver, new IntentFilter("int_from_converter"));
            }
        }

        // lock the drawer closed
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        activity.drawerToggle.setDrawerIndicatorEnabled(false);
        activity.drawerToggle.setHomeAsUpIndicator(null);
    }
}
