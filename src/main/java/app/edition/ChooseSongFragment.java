/*
 * Shows the songs that can be edited, loaded through an AudioViewModel whose LiveData list feeds
 * an EligibleAudiosAdapter. onActivityCreated wires the list, its scroll flag, the two floating
 * buttons and the per-song popup, then observes the view model. Search text arrives through
 * onQueryChanged and is pushed into the view model by applyFilter, which waits out any scroll
 * first. A song reaches the editor either by a tap through SongMenuListener or through the
 * document picker, whose result arrives in onActivityResult.
 */
package app.edition;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.audio2.AudioItem;
import app.audio2.AudioFile;
import app.audio2.AudioViewModel;
import app.audio2.EligibleAudiosAdapter;

import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.MyLinearLayoutManager;
import com.dranolio.quicksongeditor.R;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

public class ChooseSongFragment extends BaseAudioFragment implements PopupMenu.OnMenuItemClickListener {

	public View rootView;
	public EligibleAudiosAdapter adapter;
	public RecyclerView recyclerView;
	public MainActivity activity;
	public AudioViewModel viewModel;
	/**
	 * Untrimmed text last received from the search view; applyFilter compares its trimmed form
	 * with the view model's filterQuery.
	 */
	public String searchText = "";
	public Menu menu = null;
	/**
	 * True while the list is not idle; kept by the scroll listener set in onActivityCreated and
	 * checked by applyFilter.
	 */
	public boolean scrolling = false;

	/**
	 * Row index of the last song whose popup was opened; written by SongMenuListener.showSongMenu
	 * and read by onMenuItemClick.
	 */
	public int selectedPosition = 0;

	@Override
	public void refresh() {

		applyFilter();
	}

	@Override
	public void handleBackPress() {
		// Back on this screen does not move to another fragment; it ends the activity.
		JNI.initialize();
		activity.finish();
	}

	/**
	 * Makes this fragment the activity's current one and restores the main-screen chrome: app
	 * title, unlocked drawer with its indicator, and the clear-filters drawer item hidden.
	 * onActivityCreated calls it twice, once before the list is set up and once after the wait
	 * screen is shown.
	 */
	public void setupNavigation() {

		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.currentFragment = this;
		mainActivity.setTitle(R.string.app_name);
		activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		activity.drawerToggle.setDrawerIndicatorEnabled(true);

		NavigationView navigationView = activity.findViewById(R.id.nav_view);
		Menu menu = navigationView.getMenu();
		MenuItem clearFiltersItem = menu.findItem(R.id.nav_clear_filters);
		clearFiltersItem.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {

		// Setup views.
		View v = inflater.inflate(R.layout.fr_main, container, false);
		// Needed so onCreateOptionsMenu runs and the search action appears.
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		EligibleAudiosAdapter adapter = this.adapter;
		// The list holds AudioItem, but the activity actions take AudioFile, so the fields are
		// copied into a new one.
		final AudioItem audioItem = adapter.differ.getCurrentList().get(this.selectedPosition);
		MainActivity activity = this.activity;
		final AudioFile audio = new AudioFile(audioItem.title, audioItem.name,
				audioItem.extension, audioItem.path, audioItem.id, audioItem.external);

		// Each branch hands the copied AudioFile to the activity; an id outside these five does
		// nothing but is still reported as handled below.
		switch (item.getItemId()) {
			case R.id.audio_play_audio:
				activity.previewAudio(audio, true);
				break;
			case R.id.audio_menu_share:
				activity.shareAudio(audio);
				break;
			case R.id.audio_menu_rename:
				activity.showRenameDialog(audio);
				break;
			case R.id.audio_menu_details:
				activity.showAudioDetails(audio);
				break;
			case R.id.audio_menu_delete:
				activity.confirmDelete(audio);
				break;
		}

		return true;
	}

	@Override
	public void onResume() {

		super.onResume();// Important, call the super method

		View view = getView();
		if (view != null) {
			// Half a second after resume the activity's searchExpanded flag is cleared; without a
			// view no task is posted.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.searchExpanded = false;
				}
			}, 500);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Kept for later access to the action bar menu; onActivityCreated resets it to null.
		this.menu = menu;
		menuInflater.inflate(R.menu.action_bar_choose_song, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		activity.setupSearchView(searchItem);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		if (resultCode == Activity.RESULT_OK) {
			// 3 is the request code handleFabClick uses for the audio document picker, so only
			// that result is handled here.
			if (requestCode == 3) {

				ArrayList<Uri> pickedUris = new ArrayList<Uri>();
				ClipData clipData = resultData.getClipData();
				// A multiple pick comes back as ClipData and a single pick as getData; either way
				// the URIs land in pickedUris and only the first is loaded.
				if (clipData != null) {
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						Uri uri = item.getUri();
						pickedUris.add(uri);
					}
				} else if (resultData.getData() != null) {
					pickedUris.add(resultData.getData());
				}
				// Use the uri to load the asset.
				Uri uri = pickedUris.get(0);
				// On success this takes the same path as tapping a song: set current audio,
				// zoomLevel 2, open EDITION. A null filePath shows the error toast.
				activity.loadAudioFile(uri, (filePath, success) -> {
					if (filePath != null) {
						activity.setCurrentAudio(filePath);
						activity.zoomLevel = 2;
						activity.navigateTo("EDITION", "MAIN");
					} else {
						activity.showErrorToast();
					}
				});
			}
		}
	}

	@Override
	public void onQueryChanged(CharSequence queryText) {

		String q = queryText.toString();
		this.searchText = q;
		applyFilter();
	}

	/**
	 * Pushes the trimmed search text into the view model and reloads when it changed. While the
	 * list scrolls, the scroll is stopped and the call is reposted to the list's queue, repeating
	 * until the scroll listener reports idle. Example: searchText " rock " with filterQuery "rock"
	 * does nothing; with filterQuery "pop" the wait screen is shown, filterQuery becomes "rock"
	 * and loadAudio runs, and the observer hides the wait screen when the new list arrives.
	 */
	public final void applyFilter() {
		boolean scrolling = this.scrolling;
		if (scrolling) {
			// Retry once the list has stopped scrolling.
			recyclerView.stopScroll();
			Runnable task = new Runnable() {
				@Override
				public void run() {

					applyFilter();
				}
			};
			recyclerView.post(task);
			return;
		}


		AudioViewModel viewModel = this.viewModel;
		String q = viewModel.filterQuery;
		if (!this.searchText.trim().equals(q)) {
			activity.showWaitScreen();
		}

		// The comparison is repeated so the wait screen is already up before the reload starts.
		q = viewModel.filterQuery;
		if (!this.searchText.trim().equals(q)) {
			q = this.searchText.trim();
			viewModel.filterQuery = q;
			viewModel.loadAudio();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		rootView = getView();
		final ChooseSongFragment fragment = this;
		activity = (MainActivity) getActivity();
		this.setupNavigation();

		// The activity's busy and suppressQuery flags are reset each time this screen is built.
		activity.busy = false;

		activity.suppressQuery = false;


		menu = null;
		searchText = "";

		recyclerView = rootView.findViewById(R.id.my_list_view);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		});
		adapter = new EligibleAudiosAdapter(recyclerView);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new MyLinearLayoutManager(activity, RecyclerView.VERTICAL, false));

		// One touch listener serves both floating buttons: it animates press and release and fires
		// the click itself, which lands in handleFabClick.
		SongTouchListener touchListener = new SongTouchListener(fragment);

		// Fab listeners.
		rootView.findViewById(R.id.fab_open_fab).setOnTouchListener(touchListener);
		rootView.findViewById(R.id.fab_mic).setOnTouchListener(touchListener);

		rootView.findViewById(R.id.fab_open_fab).setOnClickListener(new OpenFabClickListener(fragment));

		rootView.findViewById(R.id.fab_mic).setOnClickListener(new MicFabClickListener(fragment));

		// Row taps and row menu buttons are routed through SongMenuListener.
		adapter.listener = new SongMenuListener(fragment);

		DividerItemDecoration dividerDecoration = new DividerItemDecoration(
				this.activity, DividerItemDecoration.VERTICAL);


		recyclerView.addItemDecoration(dividerDecoration);
		// Load the audio items.
		activity.showWaitScreen();
		this.setupNavigation();
		// Each new list replaces the adapter's content, hides the wait screen raised here or by
		// applyFilter, and toggles the empty-list message.
		Observer<ArrayList<AudioItem>> observer = new Observer<ArrayList<AudioItem>>() {
			@Override
			public void onChanged(ArrayList<AudioItem> audioItems) {
				adapter.differ.submitList(audioItems);
				activity.hideWaitScreen();
				if (audioItems.isEmpty()) {
					rootView.findViewById(R.id.no_audio_message).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.no_audio_message).setVisibility(View.GONE);
				}
			}
		};

		// The view model is scoped to this fragment rather than its view; audioList is created and
		// loaded only the first time, and later views re-observe the cached list.
		ViewModelProvider viewModelProvider = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()));
		AudioViewModel audioViewModel = viewModelProvider.get(AudioViewModel.class);
		viewModel = audioViewModel;
		if (viewModel.audioList == null) {
			viewModel.audioList = new MutableLiveData<ArrayList<AudioItem>>();
			viewModel.loadAudio();
		}
		LiveData<ArrayList<AudioItem>> liveData = viewModel.audioList;
		// Observing with the view lifecycle drops the observer when the view is destroyed, so
		// re-created views do not stack observers.
		LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
		liveData.observe(viewLifecycleOwner, observer);

		// A filter left from an earlier search is cleared and the full list reloaded; both checks
		// test the same condition.
		if (!viewModel.filterQuery.isEmpty() && !"".equals(viewModel.filterQuery)) {
			viewModel.filterQuery = "";
			viewModel.loadAudio();
		}

	}

	/**
	 * Shared click handler for both floating buttons, told apart by view id. The open button
	 * launches the system document picker for one openable audio file with request code 3,
	 * answered in onActivityResult; a failure to launch is logged and shown as an error toast. The
	 * mic button moves to RECORD_VOICE only when checkPermission returns true for RECORD_AUDIO
	 * with request code 40.
	 */
	public static void handleFabClick(ChooseSongFragment fragment, View fab) {

		switch (fab.getId()) {
			case R.id.fab_open_fab:
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("audio/*");
				try {
					fragment.startActivityForResult(intent, 3);
				} catch (Exception e) {
					e.printStackTrace();
					fragment.activity.showErrorToast();
				}
				break;
			case R.id.fab_mic:
				if (fragment.activity.checkPermission(Manifest.permission.RECORD_AUDIO, 40)) {
					fragment.activity.navigateTo("RECORD_VOICE", "MAIN");
				}
				break;
		}

	}
}
