/*
 * Shows the help screen: it registers itself as the activity's current fragment, sets the title
 * and drawer indicator, and turns the privacy-policy label into an underlined link that opens the
 * policy page in the device language. Back presses return to the back fragment.
 */
package app.edition;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

public class HelpFragment extends BaseAudioFragment {

    @Override
    public void handleBackPress() {

        MainActivity activity = (MainActivity) getActivity();

        activity.navigateBack(getBackFragment());
    }

    // Inflates the screen layout.
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_help, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        View rootView = getView();

        final MainActivity host = (MainActivity) getActivity();

        // host and activity refer to the same MainActivity; host is final so the click listener
        // can capture it.
        MainActivity activity = (MainActivity) getActivity();

        activity.currentFragment = this;
        activity.setTitle(R.string.help);

        ((MainActivity)getActivity()).updateDrawerIndicator();

        TextView privacyPolicy = rootView.findViewById(R.id.privacy_policy);
        SpannableString content = new SpannableString(getString(R.string.privacy_policy));
        // The underline spans the whole string, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        privacyPolicy.setText(content);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String lang = null;

                // Android N and later read the first of the configured locales; older versions
                // fall back to the single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    lang = host.getResources().getConfiguration().getLocales().get(0).getLanguage();
                else
                    lang = host.getResources().getConfiguration().locale.getLanguage();

                // The language code, such as en, is appended as the hl query parameter.
                host.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.songtools.example/policies/quick_song_editor.php?hl=" + lang)));
            }
        });
    }
}
