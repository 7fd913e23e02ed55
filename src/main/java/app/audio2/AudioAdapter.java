/*
 * Displays audio files in a RecyclerView and routes taps on each row to the panel callbacks. Rows
 * come from an AsyncListDiffer, and its current list backs binding, the item count and every
 * position check. One shared click handler serves the row, its checkbox area and its three-dot
 * button. It tells them apart by view id and turns the clicked view into an adapter position
 * before calling the listener. selectionMode decides at bind time which icon each row shows, and
 * at click time whether a row tap toggles its checkbox or reports a click.
 */
package app.audio2;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.edition.AudioPanelCallbacks;
import app.util.AppUtils;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

/**
 * Shows AudioFile rows from items. In selection mode each row shows a checkbox instead of the
 * music symbol, and taps toggle it instead of reporting a row click.
 */
public class AudioAdapter extends RecyclerView.Adapter  {

    // FIELDS
    public AsyncListDiffer<AudioFile> items;
    /**
     * Used to map a clicked view back to its ViewHolder, so it must be the RecyclerView this
     * adapter is attached to.
     */
    public RecyclerView recyclerView;
    /**
     * Read in onBindViewHolder and in the click handler; rows already on screen show a new value
     * only after they are rebound.
     */
    public boolean selectionMode = false;
    public MainActivity activity;
    /**
     * Must implement AudioPanelCallbacks, since every callback goes through a cast to it; when
     * null, all taps and long presses are ignored.
     */
    public ItemClickListener clickListener;
    /**
     * Running count of checked rows, changed only by toggleCheckbox below and passed to
     * onAudioRowCheckChange after each toggle.
     */
    public int selectedCount = 0;

    public AudioAdapter(MainActivity activity, RecyclerView recyclerView) {
        this.items = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<AudioFile>() {
            @Override
            public boolean areContentsTheSame(AudioFile oldItem, AudioFile newItem) {
                // Only the title is compared, so an update that changes only another field, such
                // as selected, is not redrawn by the differ.
                return oldItem.title.equals(newItem.title);
            }

            @Override
            public boolean areItemsTheSame(AudioFile oldItem, AudioFile newItem) {
                // The old item's id picks the rule: when it is -1, the items are matched by path,
                // even if the new item has a real id.
                if (oldItem.mediaId != -1) {
                    return oldItem.mediaId == newItem.mediaId;
                }
                return oldItem.path.equals(newItem.path);
            }
        });
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioAdapter.AudioViewHolder viewHolder = (AudioAdapter.AudioViewHolder) holder;
        try {
            // get throws for a position beyond the current list; the catch below logs it and
            // leaves the row's views unchanged.
            AudioFile audioItem = this.items.getCurrentList().get(position);
            viewHolder.titleView.setText(audioItem.title);
            String mimeType = audioItem.mimeType;
            String extension;
            // Any mime type containing "mp3" gets the mp3 badge. Every other type, or none, is
            // labelled m4a.
            if (mimeType != null && mimeType.contains("mp3")) {
                viewHolder.checkboxContainer.setBackgroundResource(R.drawable.selector_mp3_bg);
                extension = "mp3";
            }else{
                viewHolder.checkboxContainer.setBackgroundResource(R.drawable.selector_m4a_bg);
                extension = "m4a";
            }
            viewHolder.extensionView.setText(extension);
            if (this.selectionMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.musicSymbol.setVisibility(View.GONE);
                // The checkbox follows the item's selected flag on every bind, so a recycled row
                // never keeps the previous item's check.
                viewHolder.checkBox.setChecked(audioItem.selected);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.musicSymbol.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_audios, parent, false);

        view.findViewById(R.id.show_more).setOnClickListener(this.rowClickHandler);
        view.findViewById(R.id.checkbox_cont).setOnClickListener(this.rowClickHandler);
        view.findViewById(R.id.audio_play).setOnClickListener(this.rowClickHandler);
        // A long press opens the same menu as the three-dot button, anchored on this row's
        // show_more view. It returns true, so the release does not also click the row.
        view.findViewById(R.id.audio_play).setOnLongClickListener(view1 -> {
            if(this.clickListener != null) {
                // The list is disabled first, whether or not the position below proves valid.
                AppUtils.setRecyclerEnabled(this.recyclerView, false);
                // getChildViewHolder accepts only a row's root view, which the long-pressed
                // audio_play view is here; the other buttons reach the root through getParent().
                AudioAdapter.AudioViewHolder viewHolder = (AudioAdapter.AudioViewHolder) this.recyclerView.getChildViewHolder(view1);
                if (isValidPosition(this, viewHolder.getAdapterPosition())) {
                    ((AudioPanelCallbacks) this.clickListener).onShowMoreClick(view.findViewById(R.id.show_more), viewHolder.getAdapterPosition());
                }
            }
            return true;
        });

        return new AudioViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.getCurrentList().size();
    }

    public View.OnClickListener rowClickHandler = new View.OnClickListener() {

        private void toggleCheckbox(View view){
            CheckBox checkBox = view.findViewById(R.id.row_checkbox);
            boolean isChecked = !checkBox.isChecked();
            // The count moves before the callback, so the listener sees the new total: with 2 rows
            // checked, checking a third reports true and 3.
            AudioAdapter.this.selectedCount = isChecked ? AudioAdapter.this.selectedCount + 1 : AudioAdapter.this.selectedCount - 1;
            checkBox.setChecked(isChecked);
            // view must be the row's root, both for findViewById above and for getChildViewHolder
            // here.
            int adapterPosition = AudioAdapter.getAdapterPositionFor(AudioAdapter.this, view);
            // A row that is no longer bound gives -1, which this check rejects; the checkbox and
            // the count still change, but no callback runs.
            if(isValidPosition(AudioAdapter.this, adapterPosition )) {
                ((AudioPanelCallbacks) AudioAdapter.this.clickListener).onAudioRowCheckChange(adapterPosition, isChecked, AudioAdapter.this.selectedCount);
            }
        }

        @Override
        public void onClick(View view) {
            if(AudioAdapter.this.clickListener != null) {

                switch (view.getId()) {

//                  ROW
                    case R.id.audio_play:
                        // In selection mode a tap on the row acts like a tap on its checkbox.
                        if (AudioAdapter.this.selectionMode) {
                            toggleCheckbox(view);
                        } else {
                            int adapterPosition = AudioAdapter.getAdapterPositionFor(AudioAdapter.this, view);
                            if(isValidPosition(AudioAdapter.this, adapterPosition )) {
                                ((AudioPanelCallbacks) AudioAdapter.this.clickListener).onAudioRowClick(adapterPosition);
                            }
                        }
                        break;

//                  CHECKBOX FOR SELECTION
                    case R.id.checkbox_cont:
                        // Outside selection mode, taps on the checkbox area are ignored.
                        if(selectionMode) {
                            View row = (View) view.getParent();
                            toggleCheckbox(row);
                        }
                        break;

//                  3 DOTS
                    case R.id.show_more:
                        AppUtils.setRecyclerEnabled(AudioAdapter.this.recyclerView, false);
                        // show_more's parent is the row root that getChildViewHolder requires.
                        View row = (View) view.getParent();
                        int adapterPosition = AudioAdapter.getAdapterPositionFor(AudioAdapter.this, row );
                        if(AudioAdapter.isValidPosition(AudioAdapter.this, adapterPosition )) {
                            ((AudioPanelCallbacks) AudioAdapter.this.clickListener).onShowMoreClick(view, adapterPosition);
                        }
                        break;
                }
            }
        }
    };

    public static int getAdapterPositionFor(AudioAdapter adapter, View rowView) {
        // Throws if rowView is not a direct child of the RecyclerView; returns -1 (NO_POSITION)
        // when the row has no current position.
        return ((AudioAdapter.AudioViewHolder) adapter.recyclerView.getChildViewHolder(rowView)).getAdapterPosition();
    }

    /**
     * Rejects positions that are negative or past the end of items, for example after the list
     * shrinks.
     */
    public static boolean isValidPosition(AudioAdapter adapter, int position) {
        return position >= 0 && position < adapter.items.getCurrentList().size();
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView extensionView;
        public RelativeLayout checkboxContainer;
        public CheckBox checkBox;
        public ImageView musicSymbol;

        public AudioViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.audio_title);
            this.extensionView = itemView.findViewById(R.id.row_extension);
            this.checkboxContainer = itemView.findViewById(R.id.checkbox_cont);
            this.checkBox = itemView.findViewById(R.id.row_checkbox);
            this.musicSymbol = itemView.findViewById(R.id.row_music_symbol);
            // Resolving selectableItemBackground from the activity's theme gives each row the
            // theme's touch-feedback drawable.
            TypedValue typedValue = new TypedValue();
            AudioAdapter.this.activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            itemView.setBackgroundResource(typedValue.resourceId);
        }

    }

    /**
     * Has no methods; the listener is used only through a cast to AudioPanelCallbacks.
     */
    public interface ItemClickListener {
    }

}
