/*
 * Shows an about screen with the installed app version and several HTML-formatted info and link
 * labels. onCreateView inflates the layout and hands it to initView, which reads the version name
 * from the package manager and falls back to a fixed string if the lookup fails. It then sets each
 * label from a string resource and makes the link labels tappable. The toolbar's back icon does
 * not pop the back stack; it replaces the main container's content with a new MainMapFragment.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.util.Date;

import ua.com.telbetia.boosik.R;

/**
 * shows application information, version
 *
 */
public class AboutFragment extends Fragment {

    /**
     * Only defers to the superclass; the fragment reads no arguments and keeps no state of its
     * own.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here too would add it twice.
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        initView(root);
        return root;
    }

    /**
     * initialise views
     *
     * @param root
     */
    private void initView(final View root) {
        TextView appVersionTv = root.findViewById(R.id.app_version_tv);

        DateFormat format = DateFormat.getDateTimeInstance();
        String formatedDate = format.format(new Date());
        // Fallback shown when the package lookup throws NameNotFoundException, so the label always
        // gets some version text.
        String versionName = "0.0.0";
        PackageInfo pInfo;
        try {
            // Flags 0 asks only for the basic package info, which is enough to read versionName.
            pInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The version_label format gets the name as its argument, for example "1.2.3", or "0.0.0"
        // if the lookup failed.
        appVersionTv.setText(getString(R.string.version_label, versionName));

        TextView devNameTV = root.findViewById(R.id.dev_name_tv);
        // Html.fromHtml parses the resource text, so tags and entities in the string render as
        // styled text rather than literally.
        devNameTV.setText(Html.fromHtml(getString(R.string.dev_name_label)));

        TextView devWebsiteTV = root.findViewById(R.id.dev_website_tv);
        devWebsiteTV.setText(Html.fromHtml(getString(R.string.dev_website_label)));
        // LinkMovementMethod makes the anchor spans from fromHtml respond to taps; without it the
        // links would show but do nothing.
        devWebsiteTV.setMovementMethod(LinkMovementMethod.getInstance());

        TextView priPolLinkTV = root.findViewById(R.id.priv_policy_link_tv);
        priPolLinkTV.setText(Html.fromHtml(getString(R.string.privacy_policy_link_label)));
        priPolLinkTV.setMovementMethod(LinkMovementMethod.getInstance());

        TextView termsLinkTV = root.findViewById(R.id.terms_link_tv);
        termsLinkTV.setText(Html.fromHtml(getString(R.string.terms_of_conditions_link_label)));
        termsLinkTV.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appWebsiteTv = root.findViewById(R.id.app_website_tv);
        appWebsiteTv.setText(Html.fromHtml(getString(R.string.product_link_label)));
        appWebsiteTv.setMovementMethod(LinkMovementMethod.getInstance());

        // toolbar
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transaction is committed without addToBackStack, so it is not recorded as a
                // back stack entry.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new MainMapFragment());
                transaction.commit();
            }
        });
    }
}
