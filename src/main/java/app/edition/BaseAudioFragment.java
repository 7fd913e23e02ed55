/*
 * Base fragment whose refresh, query, leave and back-press hooks do nothing until subclasses
 * override them; getBackFragment reads the BACK_FRAGMENT argument, defaulting to null.
 */
package app.edition;

import androidx.fragment.app.Fragment;

public class BaseAudioFragment extends Fragment {

	public String getBackFragment() {
		String tag = getArguments().getString("BACK_FRAGMENT", null);
		return tag;

	}

	public void refresh() {
	}

	public void onQueryChanged(CharSequence s) {
	}


	public void onLeave(String tag) {

	}

	public void handleBackPress() {

	}
}
