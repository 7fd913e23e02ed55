/*
 * Handles the two row actions of the song chooser's list. A chosen song becomes the activity's
 * current audio and opens the editor at zoom level 2, the same steps as a file picked through the
 * document picker. The row menu button opens the eligible-song popup, whose clicks go to
 * ChooseSongFragment.onMenuItemClick.
 */
package app.edition;

import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import app.audio2.EligibleAudiosAdapter;
import app.util.AppUtils;

import com.dranolio.quicksongeditor.R;

import java.lang.reflect.Field;

public class SongMenuListener implements EligibleAudiosAdapter.ItemActionListener {

    public final ChooseSongFragment fragment;

    public SongMenuListener(ChooseSongFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSongSelected(String filePath, boolean success) {
        // success is not read; filePath is used as given.
        fragment.activity.setCurrentAudio(filePath);
        fragment.activity.zoomLevel = 2;
        fragment.activity.navigateTo("EDITION", "MAIN");
    }

    @Override
    public void showSongMenu(View view, int position) {
        // Stored before the popup opens because onMenuItemClick reads the row from
        // selectedPosition.
        fragment.selectedPosition = position;
        PopupMenu popup = new PopupMenu(fragment.activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_eligible_song_options, popup.getMenu());
        popup.setOnMenuItemClickListener(fragment);
        popup.setOnDismissListener(menu -> AppUtils.setRecyclerEnabled(fragment.recyclerView, true));
        // Force the popup to show the item icons.
        try {
            // Reflection on PopupMenu's private mPopup reaches setForceShowIcon; any failure is
            // logged and the popup opens without icons.
            Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) field.get(popup);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.show();

    }

}
