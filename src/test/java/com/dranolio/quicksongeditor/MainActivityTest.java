/*
 * Robolectric tests drive MainActivity the way a user would and assert on the tag of
 * currentFragment after each step. Each static helper performs one action, such as a tap, a drawer
 * item, back, a dialog button or a permission answer. It then idles the paused main looper so that
 * posted work has run before the next assertion. waitFor also lets wall-clock time pass, for work
 * that finishes later than one idle. NativeEngineTest reuses start and waitFor.
 */
package com.dranolio.quicksongeditor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, help, navigation and back, and ads, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Polls up to 400 rounds. Each round sleeps 20 ms of real time and advances the main looper by
     * 100 ms, so it gives up after about 8 s real and 40 s looper time.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The final check lets a condition that became true on the last round pass, and turns a
        // timeout into a test failure here.
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() runs create, start, postCreate, resume and visible; the idle then runs whatever
     * those steps posted.
     */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Reaches the song list by calling showMainScreen directly, so no permission request is made
     * or answered.
     */
    static MainActivity songList() {
        MainActivity a = start();
        a.showMainScreen();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Needs an earlier request, or req is null and this throws. On grant, the permission is also
     * recorded on the shadow application, so later permission checks see it held. The result array
     * has one entry, matching the single permission the start screen asks for.
     */
    static void grant(MainActivity a, boolean granted) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (granted) shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the item through the NavigationView's menu, so the screen changes as for a tap on the
     * drawer.
     */
    static void drawer(MainActivity a, int itemId) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(MainActivity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if no fragment tagged MESSAGE is showing, so a call also proves that the confirmation
     * dialog appeared.
     */
    static void confirm(MainActivity a, int button) {
        a.getSupportFragmentManager().findFragmentByTag("MESSAGE").getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens a WAV at path in the editor as the song list does, and waits until it is loaded.
    static void openEditor(MainActivity a, File path) throws Exception {
        // A two-second, 8 kHz mono tone is written to path first, so the file exists before the
        // activity is given its path.
        a.setCurrentAudio(TestAudio.wav(path, 8000, 1, 8000, 8000).getAbsolutePath());
        a.navigateTo("EDITION", "MAIN");
        waitFor(() -> "EDITION".equals(a.currentFragment.getTag()) && !a.hasUncheckedItems());
    }

    @Test
    public void startAsksStoragePermissionThenOpensSongList() {
        MainActivity a = start();
        assertEquals("OPEN_AUDIO", a.currentFragment.getTag());
        assertEquals("choose song", a.getSupportActionBar().getTitle().toString());
        // Before the list is reached, the drawer is locked closed; the grant at the end unlocks
        // it.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, a.drawerLayout.getDrawerLockMode(GravityCompat.START));
        View showSounds = a.findViewById(R.id.show_sounds);
        assertTrue(showSounds.isShown());
        showSounds.performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(60, req.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, req.requestedPermissions[0]);
        // Asking alone does not change screen; only the granted result moves to MAIN.
        assertEquals("OPEN_AUDIO", a.currentFragment.getTag());
        grant(a, true);
        assertEquals("MAIN", a.currentFragment.getTag());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, a.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void startPermissionRules() {
        // Refused: the start screen stays; back there finishes the app.
        MainActivity a = start();
        a.findViewById(R.id.show_sounds).performClick();
        grant(a, false);
        assertEquals("OPEN_AUDIO", a.currentFragment.getTag());
        back(a);
        assertTrue(a.isFinishing());

        // Already held: the tap opens the list without asking.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant went to the shared application, so this second activity finds the permission
        // already held.
        MainActivity b = start();
        b.findViewById(R.id.show_sounds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(b).getLastRequestedPermission());
        assertEquals("MAIN", b.currentFragment.getTag());
    }

    @Test
    @Config(qualifiers = "fr")
    public void helpOpensPrivacyPolicyInTheLanguage() {
        MainActivity a = songList();
        drawer(a, R.id.nav_help);
        assertEquals("HELP", a.currentFragment.getTag());
        assertEquals("help", a.getSupportActionBar().getTitle().toString());

        a.findViewById(R.id.privacy_policy).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The hl parameter follows the locale set by the fr qualifier above.
        assertEquals("fr", intent.getData().getQueryParameter("hl"));
    }

    @Test
    public void drawerItemsAndBackLeadThroughScreens() {
        MainActivity a = songList();
        drawer(a, R.id.nav_help);
        drawer(a, R.id.nav_my_audios);
        assertEquals("MY_AUDIOS", a.currentFragment.getTag());
        // getBackFragment names the screen that back returns to, here the one the drawer item was
        // chosen from.
        assertEquals("HELP", a.currentFragment.getBackFragment());
        back(a);
        assertEquals("HELP", a.currentFragment.getTag());
        back(a);
        assertEquals("MAIN", a.currentFragment.getTag());
        // Choosing the current screen's own item keeps MAIN; back from MAIN then finishes the
        // activity.
        drawer(a, R.id.nav_choose_song);
        assertEquals("MAIN", a.currentFragment.getTag());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingEditorWithTempRecordingAsksThenDeletesIt() throws Exception {
        MainActivity a = songList();
        // This file, named and placed like this, makes back ask first, unlike song.wav in the
        // cache dir below. Ok then deletes it.
        File take = new File(a.getExternalFilesDir(null), "temp_recording_sj2431nfj3.m4a");
        openEditor(a, take);

        back(a);
        confirm(a, R.id.alert_cancel);
        assertEquals("EDITION", a.currentFragment.getTag());
        assertTrue(take.exists());

        back(a);
        confirm(a, R.id.alert_ok);
        // waitFor rather than one idle, since the return to MAIN completes later.
        waitFor(() -> "MAIN".equals(a.currentFragment.getTag()));
        assertFalse(take.exists());

        // Without edits or a take, back leaves at once.
        openEditor(a, new File(a.getCacheDir(), "song.wav"));
        back(a);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("MESSAGE"));
        waitFor(() -> "MAIN".equals(a.currentFragment.getTag()));
    }

    @Test
    public void adsNeverLoadAndContinueGoesBackWithoutInterstitial() throws Exception {
        MainActivity a = songList();
        // The banner is hidden on the list and shown in the editor, even though the ad classes
        // here never load an ad.
        assertEquals(View.GONE, a.bannerAd.getVisibility());
        openEditor(a, new File(a.getCacheDir(), "song.wav"));
        assertEquals(View.VISIBLE, a.bannerAd.getVisibility());
        assertFalse(a.active);

        a.startProduction("song", "audio/mpeg");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CREATING", a.currentFragment.getTag());
        a.findViewById(R.id.but_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EDITION", a.currentFragment.getTag());
        // With InterstitialAd.isLoaded always false here, neither the time field nor the
        // lastIntersTime preference is ever written.
        assertEquals(0, a.lastInterstitialTime);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("lastIntersTime"));
    }
}
