/*
 * Expands the given SearchView through MainActivity.expandSearch when the menu item is clicked,
 * and returns true to mark the click as handled.
 */
package app.audio2;

import android.view.MenuItem;
import android.widget.SearchView;

import com.dranolio.quicksongeditor.MainActivity;

public final class SearchMenuItemListener implements MenuItem.OnMenuItemClickListener {

    private final SearchView searchView;

    public SearchMenuItemListener ( SearchView searchView ) {
        this.searchView = searchView;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem ) {
        MainActivity.expandSearch(this.searchView, menuItem);
        return true;
    }

}
