/*
 * Start screen shown before any song list: it locks the drawer shut, hides the drawer and up
 * indicators, and offers one button that moves to the main screen once storage read access is
 * granted. Back from here ends the activity.
 */
package app.edition;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

public class OpenAudioFragment extends BaseAudioFragment {


	@Override
	public void handleBackPress() {
		final MainActivity activity = (MainActivity) getActivity();
		activity.finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_open_audio, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		final MainActivity activity = (MainActivity) getActivity();

		final MainActivity mainActivity = (MainActivity) getActivity();
		// Locked closed with the indicator off so the drawer cannot be opened from this screen;
		// ChooseSongFragment unlocks it again.
		mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		final ActionBarDrawerToggle drawerToggle = mainActivity.drawerToggle;
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerToggle.setHomeAsUpIndicator((Drawable) null);
		mainActivity.currentFragment = this;
		mainActivity.setTitle(R.string.choose_song);
		((MainActivity) getActivity()).updateDrawerIndicator();

		View showSounds = view.findViewById(R.id.show_sounds);
		showSounds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkPermission with request code 60 gates the move; when it returns false
				// nothing happens on this tap.
				if (activity.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 60)) {
					activity.showMainScreen();
				}
			}
		});
	}


}
