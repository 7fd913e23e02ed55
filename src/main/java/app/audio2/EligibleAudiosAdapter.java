/*
 * Shows audio entries in a RecyclerView whose rows come from an AsyncListDiffer, and turns row
 * taps into either a song menu or a load of the chosen audio. Each row's play area and more button
 * share one click listener, and a long press on the play area opens the same menu. Every handler
 * first maps the tapped view back to an adapter position and checks it against the differ's
 * current list, because positions can go stale between layout passes. A load builds a content or
 * file URI from the item and hands it to the activity, whose callback is passed on to the
 * listener's onSongSelected.
 */
package app.audio2;

import app.util.AppUtils;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.edition.SongMenuListener;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

import java.io.File;

/**
 * Lists the AudioItems held by the differ. listener must be a SongMenuListener,
 * since the click handlers cast to it.
 */
public class EligibleAudiosAdapter extends RecyclerView.Adapter {

    /**
     * Stays null until set from outside. While it is null, clicks do nothing and long presses
     * return false so they are not consumed.
     */
    public ItemActionListener listener;
    /**
     * Used to map tapped views back to their view holders. It must be the list this adapter is
     * attached to, since getChildViewHolder accepts only that list's direct children.
     */
    public RecyclerView recyclerView;

    public interface ItemActionListener {
        void onSongSelected(String filePath, boolean success);

        void showSongMenu(View view, int position);
    }

    public EligibleAudiosAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Holds the displayed list, and getItemCount and binding both read its current list. Lists
     * submitted here are diffed on a background thread, and the resulting change events are then
     * dispatched to this adapter.
     */
    public AsyncListDiffer<AudioItem> differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback() {
        @Override
        public boolean areContentsTheSame(Object o1, Object o2) {
            AudioItem item1 = (AudioItem) o1;
            AudioItem item2 = (AudioItem) o2;
            // Rows with the same identity are redrawn only when the title changed, so a change to
            // the artist, album or icon alone does not trigger a rebind.
            return item1.title.equals(item2.title);
        }

        @Override
        public boolean areItemsTheSame(Object o1, Object o2) {
            AudioItem item1 = (AudioItem) o1;
            AudioItem item2 = (AudioItem) o2;

            // When the first item has an id other than -1, identity is the media-store id;
            // otherwise it is the file path.
            if (item1.id != -1)
                return item1.id == item2.id;

            return item1.path.equals(item2.path);
        }
    });

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (listener == null)
                return;

            int viewId = v.getId();
            // The more button sits inside the row, so its parent view is what getChildViewHolder
            // is given.
            if (viewId == R.id.row_show_more) {
                AppUtils.setRecyclerEnabled(recyclerView, false);
                int pos = ((AudioViewHolder)recyclerView.getChildViewHolder((View) v.getParent())).getAdapterPosition();
                if (isValidPosition(EligibleAudiosAdapter.this, pos))
                    ((SongMenuListener)listener).showSongMenu(v, pos);
            } else if (viewId == R.id.audio_play) {
                // Here the clicked view itself is passed to getChildViewHolder, which accepts only
                // direct children of the RecyclerView.
                int pos = ((AudioViewHolder)recyclerView.getChildViewHolder(v)).getAdapterPosition();
                if (isValidPosition(EligibleAudiosAdapter.this, pos)){
                    int position = pos;

                    SongMenuListener actionListener = (SongMenuListener)listener;
                    MainActivity activity = actionListener.fragment.activity;
                    // Hides the soft keyboard if the activity reports it open, and records that it
                    // is now closed.
                    if (activity.keyboardVisible) {
                        AppUtils.hideKeyboard(activity);
                        activity.keyboardVisible = false;
                    }

                    // suppressQuery is raised before the search action is collapsed. The menu is
                    // touched only when it exists and the activity is not paused.
                    activity.suppressQuery = true;
                    Menu menu = actionListener.fragment.menu;
                    if (menu != null && !activity.paused) {
                        MenuItem searchItem = menu.findItem(R.id.action_search);
                        SearchView mSearchView = (SearchView) searchItem.getActionView();
                        CharSequence oldQuery = mSearchView.getQuery();
                        if (!oldQuery.toString().isEmpty())
                            activity.suppressQuery = true;
                        searchItem.collapseActionView();
                    }

                    Uri uri;
                    // The item is read from the fragment's adapter list, at the position validated
                    // against this adapter's list.
                    AudioItem audioItem = actionListener.fragment.adapter.differ.getCurrentList().get(position);
                    // For example, an external item with id 42 gives the external audio collection
                    // URI with 42 appended. An item with id -1 is opened as a file URI built from
                    // its path.
                    if (audioItem.id != -1) {

                        Uri storage = (audioItem.external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
                        uri = ContentUris.withAppendedId(storage, audioItem.id);
                    } else
                        uri = Uri.fromFile(new File(audioItem.path));
                    // The activity reports the loaded path and a success flag, and both are passed
                    // straight on to onSongSelected.
                    activity.loadAudioFile(uri, (path, success) -> actionListener.onSongSelected(path, success));
                }
            }
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AudioViewHolder viewHolder = (AudioViewHolder) holder;

        // Any exception while binding, such as a position outside the current list, is printed,
        // and the row keeps whatever it showed before.
        try {
            AudioItem data = differ.getCurrentList().get(position);

            viewHolder.titleView.setText(data.title);

            // An artist of null or "<unknown>" hides the artist view. For the album, the same
            // values blank the text but leave the view visible.
            if (data.artist != null && !data.artist.equals("<unknown>")) {
                viewHolder.artistView.setVisibility(View.VISIBLE);
                viewHolder.artistView.setText(data.artist);
            } else
                viewHolder.artistView.setVisibility(View.GONE);

            String text = "<unknown>";
            if (data.album != null && !data.album.equals(text))
                viewHolder.albumView.setText(data.album);
            else
                viewHolder.albumView.setText("");

            viewHolder.extensionView.setText(data.extension);

            ImageView viewIconView = viewHolder.iconView;
            // Only one icon is shown, chosen in the order ringtone, alarm, notification, then a
            // plain music note.
            if (data.isRingtone)
                viewIconView.setImageResource(R.drawable.ic_phone_24dp);
            else if (data.isAlarm)
                viewIconView.setImageResource(R.drawable.ic_alarm_24dp);
            else if (data.isNotification)
                viewIconView.setImageResource(R.drawable.ic_notifications_24dp);
            else
                viewIconView.setImageResource(R.drawable.ic_music_note_24dp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_eligible_audios, parent, false);

        // Both buttons share clickListener, which tells them apart by view id.
        itemView.findViewById(R.id.audio_play).setOnClickListener(clickListener);
        itemView.findViewById(R.id.row_show_more).setOnClickListener(clickListener);

        // A long press opens the same menu as the more button, anchored on that button of this
        // row. It is consumed only when a listener is set.
        itemView.findViewById(R.id.audio_play).setOnLongClickListener(v -> {
            if (listener != null) {
                AppUtils.setRecyclerEnabled(recyclerView, false);
                int position = ((AudioViewHolder)recyclerView.getChildViewHolder(v)).getAdapterPosition();
                if (isValidPosition(EligibleAudiosAdapter.this, position))
                    ((SongMenuListener)listener).showSongMenu(itemView.findViewById(R.id.row_show_more), position);
                return true;
            }
            return false;
        });

        return new AudioViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView,
            artistView, extensionView, albumView;
        public ImageView iconView;

        public AudioViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.row_title);
            artistView = itemView.findViewById(R.id.row_artist);
            albumView = itemView.findViewById(R.id.row_album);
            extensionView = itemView.findViewById(R.id.row_extension);
            iconView = itemView.findViewById(R.id.row_icon);
        }
    }

    /**
     * getAdapterPosition returns -1 while a holder has no settled position, and the list may have
     * shrunk since layout, so both bounds are checked before indexing.
     */
    public static boolean isValidPosition(EligibleAudiosAdapter adapter, int position) {
        return position >= 0 && position < adapter.differ.getCurrentList().size();
    }
}
