/*
 * Lists the user's own audio files from a SongLoader view model through an AudioAdapter, with a
 * per-row popup and a multi-select mode for bulk deletion. The multiSelect flag and
 * adapter.selectionMode move together. Select all, deselect all and back press change the per-item
 * selected flags, and updateMenuItems recomputes which actions show from the selected count. Trash
 * opens a confirm dialog whose DeleteConfirmCallback calls deleteSelected, which hands the
 * selected files to the activity on a background thread. Search text flows through onQueryChanged
 * and applyFilter into the loader's filterText.
 */
package app.edition;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.audio2.AudioAdapter;
import app.audio2.AudioFile;
import app.audio2.SongLoader;
import app.dialog.AlertListener;
import app.util.AppUtils;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.MyLinearLayoutManager;
import com.dranolio.quicksongeditor.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/* Displays a list of audios and allows the user to delete, share and rename them.
 *
 * */

public class MyAudiosFragment extends BaseAudioFragment implements PopupMenu.OnMenuItemClickListener {

	public View rootView;
	public String searchText = "";
	public AudioAdapter adapter;
	public Menu menu = null;
	public MainActivity activity;
	public RecyclerView recyclerView;

	/**
	 * Row of the last popup opened; set in showAudioMenu and read in onMenuItemClick.
	 */
	public int selectedPosition = 0;
	/**
	 * True while bulk selection is on; mirrored in adapter.selectionMode and always changed
	 * together with it.
	 */
	public boolean multiSelect = false;
	/**
	 * True while the list is not idle; set by the scroll listener and checked by applyFilter and
	 * handleBackPress.
	 */
	public boolean scrolling = false;
	public SongLoader viewModel;

	@Override
	public void refresh() {
		viewModel.loadSongs();
	}

	/**
	 * Back is deferred while the list scrolls: the scroll is stopped and the call reposted until
	 * idle. Then an empty list, or normal mode, navigates to the fragment named by the
	 * BACK_FRAGMENT argument, while multi-select mode is only left: every selection is cleared and
	 * the normal menu restored, staying on this screen.
	 */
	@Override
	public void handleBackPress() {
		if (scrolling) {
			recyclerView.stopScroll();
			recyclerView.post(this::handleBackPress);
			return;
		}
		if (adapter.items.getCurrentList().size() == 0) {
			activity.navigateBack(this.getBackFragment());
		} else if (multiSelect) {
			multiSelect = false;
			adapter.selectionMode = false;
			// Rebinds every row so each picks up selectionMode being off.
			adapter.notifyItemRangeChanged(0, adapter.items.getCurrentList().size());
			clearSelection();
			updateMenuItems(0);
		} else {
			activity.navigateBack(this.getBackFragment());

		}

	}

	/**
	 * Without storage write permission nothing is deleted and the permission is requested with
	 * code 90 instead. With it, the selected files are collected and passed with a localOnly flag
	 * to convertAudioList on a new thread, while the wait screen covers the work.
	 */
	public void deleteSelected() {

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			List<AudioFile> audios = adapter.items.getCurrentList();
			ArrayList<AudioFile> audioList = new ArrayList<>();
			// localOnly stays true only if every listed file, selected or not, has mediaId -1.
			// Example: ids -1, -1, 7 give false even when only the first two are selected.
			boolean localOnly = true;
			for (AudioFile audio : audios) {
				if (audio.mediaId != -1 && localOnly) {
					localOnly = false;
				}
				if (audio.selected) {
					audioList.add(audio);
				}
			}
			activity.showWaitScreen();
			final boolean finalLocalOnly = localOnly;
			new Thread(() -> activity.convertAudioList(audioList, finalLocalOnly)).start();
			// Hides the trash action right away; the selection flags themselves are not cleared
			// here.
			updateMenuItems(0);
		} else {
			activity.requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 90);
		}
	}

	/**
	 * Unselects every listed file, zeroes the adapter's count and rebinds all rows; the menu is
	 * not touched, so callers follow with updateMenuItems(0).
	 */
	public final void clearSelection() {
		List<AudioFile> audios = this.adapter.items.getCurrentList();
		for (AudioFile audio : audios) {
			audio.selected = false;
		}
		this.adapter.selectedCount = 0;
		this.adapter.notifyItemRangeChanged(0, audios.size());
	}

	/**
	 * Same scheme as in the song chooser: it waits out scrolling by reposting itself, then, if the
	 * trimmed search text differs from filterText, shows the wait screen, stores the trimmed text
	 * and calls loadSongs. Text differing only by outer spaces reloads nothing.
	 */
	public final void applyFilter() {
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
		SongLoader viewModel = this.viewModel;
		String q;
		if (!searchText.trim().equals(viewModel.filterText)) {
			activity.showWaitScreen();
		}
		q = viewModel.filterText;
		if (!searchText.trim().equals(q)) {
			q = searchText.trim();
			viewModel.filterText = q;
			viewModel.loadSongs();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup views.
		View v = inflater.inflate(R.layout.fr_my_audios, container, false);
		// Required for onCreateOptionsMenu to run, which builds the search and selection actions.
		setHasOptionsMenu(true);
		return v;
	}

	/**
	 * Recomputes the action bar from multiSelect, the list size and selectedCount, and does
	 * nothing until onCreateOptionsMenu has stored the menu. In selection mode with 4 files, 4
	 * selected shows trash and deselect all, 2 selected shows trash and select all, and 0 shows
	 * only select all. Outside selection mode only the multi-select and search actions can show,
	 * and only when the list has items.
	 */
	public final void updateMenuItems(int selectedCount) {
		if (menu == null) return;
		if (this.multiSelect) {
			menu.findItem(R.id.action_enable_multi_select).setVisible(false);
			// An empty list in selection mode hides every selection action and turns selection
			// mode off, rebinding rows to match.
			if (this.adapter.items.getCurrentList().size() == 0) {
				menu.findItem(R.id.action_enable_multi_select).setVisible(false);
				menu.findItem(R.id.action_trash).setVisible(false);
				menu.findItem(R.id.action_select_all).setVisible(false);
				menu.findItem(R.id.action_deselect_all).setVisible(false);
				multiSelect = false;
				adapter.selectionMode = false;
				adapter.notifyItemRangeChanged(0, adapter.items.getCurrentList().size());
			} else if (selectedCount > 0 && selectedCount == this.adapter.items.getCurrentList().size()) {
				menu.findItem(R.id.action_trash).setVisible(true);
				menu.findItem(R.id.action_select_all).setVisible(false);
				menu.findItem(R.id.action_deselect_all).setVisible(true);
			} else if (selectedCount > 0) {
				menu.findItem(R.id.action_trash).setVisible(true);
				menu.findItem(R.id.action_select_all).setVisible(true);
				menu.findItem(R.id.action_deselect_all).setVisible(false);
			} else {
				menu.findItem(R.id.action_trash).setVisible(false);
				menu.findItem(R.id.action_select_all).setVisible(true);
				menu.findItem(R.id.action_deselect_all).setVisible(false);
			}
		} else {
			menu.findItem(R.id.action_enable_multi_select).setVisible(this.adapter.items.getCurrentList().size() > 0);
			menu.findItem(R.id.action_search).setVisible(this.adapter.items.getCurrentList().size() > 0);
			menu.findItem(R.id.action_trash).setVisible(false);
			menu.findItem(R.id.action_select_all).setVisible(false);
			menu.findItem(R.id.action_deselect_all).setVisible(false);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		AudioAdapter adapter = this.adapter;
		// selectedPosition was set by showAudioMenu just before this popup opened; ids not listed
		// are still reported as handled.
		final AudioFile audio = adapter.items.getCurrentList().get(this.selectedPosition);

		switch (item.getItemId()) {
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		this.menu = menu;
		menuInflater.inflate(R.menu.action_bar_myaudios, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		activity.setupSearchView(searchItem);
		// The menu exists only from here on, so its visibility is set now for whatever list is
		// already loaded.
		updateMenuItems(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_enable_multi_select:
				// Entering selection mode rebinds every row and swaps the menu to the selection
				// actions with nothing selected.
				this.multiSelect = true;
				this.adapter.selectionMode = true;
				this.adapter.notifyItemRangeChanged(0, this.adapter.items.getCurrentList().size());
				updateMenuItems(0);
				break;
			case R.id.action_select_all:
				// An open keyboard is hidden before select all, deselect all and trash.
				if (activity.keyboardVisible) {
					AppUtils.hideKeyboard(activity);
				}
				// Marks every file selected, so count ends equal to the list size, which is what
				// updateMenuItems needs to show deselect all.
				List<AudioFile> audios = this.adapter.items.getCurrentList();
				int count = 0;
				for (AudioFile audio : audios
				) {
					audio.selected = true;
					count++;
				}
				this.adapter.selectedCount = count;
				this.adapter.notifyItemRangeChanged(0, audios.size());
				updateMenuItems(this.adapter.items.getCurrentList().size());
				break;
			case R.id.action_deselect_all:
				if (activity.keyboardVisible) {
					AppUtils.hideKeyboard(activity);
				}
				clearSelection();
				updateMenuItems(0);
				break;
			// Trash only asks for confirmation; deletion runs in deleteSelected if the user
			// confirms through DeleteConfirmCallback.
			case R.id.action_trash:
				final MainActivity activity = this.activity;
				if (activity.keyboardVisible) {
					AppUtils.hideKeyboard(activity);
				}
				final MyAudiosFragment fragment = this;
				String message = fragment.getResources()
						.getString(R.string.delete_selected_audios);

				AlertListener callbacks = new DeleteConfirmCallback(this);

				int positiveTextId = R.string.yes;
				String positiveText = activity.getString(positiveTextId);
				int negativeTextId = R.string.no;
				String negativeText = activity.getString(negativeTextId);
				boolean cancelable = true;
				// No title is given; the dialog can be cancelled, and cancel or dismiss leave the
				// selection as it was.
				activity.showConfirmDialog(null, message, positiveText, negativeText, cancelable, callbacks);
				break;
		}
		return true;
	}


	@Override
	public void onQueryChanged(CharSequence queryText) {

		String q = queryText.toString();
		searchText = q;
		this.applyFilter();
	}


	/**
	 * Builds the screen each time the view is created: registers as current fragment, sets title
	 * and drawer indicator, resets search text and menu, wires the list, scroll flag, adapter and
	 * row popup, then observes the SongLoader list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		final MyAudiosFragment fragment = this;
		rootView = getView();
		activity = (MainActivity) getActivity();
		activity.currentFragment = this;
		activity.setTitle(R.string.my_audios);
		activity.updateDrawerIndicator();

		searchText = "";
		// Cleared so updateMenuItems stays inert until onCreateOptionsMenu supplies the new menu.
		menu = null;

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
		adapter = new AudioAdapter(activity, recyclerView);
		recyclerView.setAdapter(adapter);

		// Setup RecyclerView.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new MyLinearLayoutManager(activity, RecyclerView.VERTICAL, false));

		// Row menu button handler: records the row, builds the audio options popup routed to this
		// fragment's onMenuItemClick, and re-enables the list through AppUtils.setRecyclerEnabled
		// when the popup closes.
		adapter.clickListener = new AudioPanelCallbacks(fragment) {
			@Override
			public void showAudioMenu(View view, int position) {

				final MainActivity activity = fragment.activity;
				fragment.selectedPosition = position;
				PopupMenu popup = new PopupMenu(activity, view);
				final MenuInflater inflater = popup.getMenuInflater();
				final Menu menu = popup.getMenu();
				inflater.inflate(R.menu.menu_audio_options, menu);
				popup.setOnMenuItemClickListener(fragment);
				popup.setOnDismissListener(dismissedMenu -> AppUtils.setRecyclerEnabled(MyAudiosFragment.this.recyclerView, true));
				// Force the popup to show the item icons.
				try {
					// PopupMenu keeps its MenuPopupHelper in the private field mPopup, reached
					// here by reflection to call setForceShowIcon; if that fails the error is
					// logged and the popup still opens, without icons.
					final Field field = popup.getClass()
							.getDeclaredField("mPopup");
					field.setAccessible(true);
					final MenuPopupHelper mPopup = (MenuPopupHelper) field.get(popup);
					mPopup.setForceShowIcon(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				popup.show();
			}
		};
		DividerItemDecoration dividerDecoration = new DividerItemDecoration(
				activity, DividerItemDecoration.VERTICAL);

		recyclerView.addItemDecoration(dividerDecoration);

		activity.showWaitScreen();
		// Each emission replaces the list, hides the wait screen, toggles the empty message and
		// resets the menu to no selection.
		Observer<ArrayList<AudioFile>> observer = new Observer<ArrayList<AudioFile>>() {
			@Override
			public void onChanged(ArrayList<AudioFile> audioItems) {
				adapter.items.submitList(audioItems);
				activity.hideWaitScreen();
				if (audioItems.isEmpty()) {
					rootView.findViewById(R.id.no_audio_message).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.no_audio_message).setVisibility(View.GONE);
				}
				updateMenuItems(0);
			}
		};

		// The loader is scoped to this fragment; its LiveData is created once and reused by later
		// views.
		ViewModelProvider viewModelProvider = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()));
		SongLoader songViewModel = viewModelProvider.get(SongLoader.class);
		viewModel = songViewModel;

		if (viewModel.songsLiveData == null) {
			viewModel.songsLiveData = new MutableLiveData<ArrayList<AudioFile>>();
		}
		LiveData<ArrayList<AudioFile>> liveData = viewModel.songsLiveData;
		LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
		liveData.observe(viewLifecycleOwner, observer);
		// Unlike the LiveData, the load runs on every view creation, so returning to this screen
		// refreshes the list.
		viewModel.loadSongs();

		// A leftover filter is dropped and the list loaded a second time, unfiltered.
		if (!viewModel.filterText.isEmpty() && !"".equals(viewModel.filterText)) {
			viewModel.filterText = "";
			viewModel.loadSongs();
		}

	}

}
