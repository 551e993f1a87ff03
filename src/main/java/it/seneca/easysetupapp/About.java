/*
 * Shows an about screen with the app version and four tappable text views that hand off to other
 * apps: a mail composer, a browser for the web site and for the privacy page, and the phone
 * dialer. onCreate inflates the layout, installs the toolbar with an up arrow, builds the version
 * text from the package manager, then attaches one shared click listener. That listener switches
 * on the clicked view's id to pick which intent to launch, and the up arrow closes the activity.
 */
package it.seneca.easysetupapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class About extends AppCompatActivity {

    /**
     * Fixed contact targets for the intents built on click; the mail and phone values get their
     * mailto: and tel: schemes only at click time.
     */
    private final String WEB_SITE = "http://www.vendor.example";
    private final String WEB_PRIVACY = "http://www.vendor.example/mobile/privacy/italiano.html";
    private final String SENECA_PHONE_NUMBER = "+39 000 0000000 ";
    private final String MAIL_TO = "info@vendor.example";

    private TextView txtReqInf;
    private TextView txtWebSite;
    private TextView txtPhone;
    private TextView txtPrivacy;


    /**
     * One listener is shared by all four contact views and branches on the view id, so a view
     * registered here without a matching case does nothing when tapped.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()) {
                case R.id.a_txtRequestInfo:
                    intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + MAIL_TO)); // only email app should handle this
                    intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.request_information_obj));
                    Intent chooser = Intent.createChooser(intent, getText(R.string.request_information)); // Always show the chooser (if there are multiple options available)
                    startActivity(chooser);
                    break;
                case R.id.a_txtWebSite:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_SITE));
                    startActivity(intent);
                    break;
                case R.id.a_txtPhoneNumber:
                    // ACTION_DIAL only opens the dialer with the number filled in and never places
                    // the call itself.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SENECA_PHONE_NUMBER));
                    startActivity(intent);
                    break;
                case R.id.a_txtPrivacy:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PRIVACY));
                    startActivity(intent);
                    break;
            }


        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // setSupportActionBar must run before getSupportActionBar, so that the up arrow is enabled
        // on this toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The label from resources plus a space, followed by the versionName looked up under the
        // app's own package name; if that lookup fails, a fixed fallback text is appended instead.
        String version = getText(R.string.version)+" ";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version += "1.0.0.x";
        }
        TextView txtView = (TextView) findViewById(R.id.a_txtVersion);
        txtView.setText(version);

        txtReqInf = (TextView) findViewById(R.id.a_txtRequestInfo);
        txtWebSite = (TextView) findViewById(R.id.a_txtWebSite);
        txtPhone = (TextView) findViewById(R.id.a_txtPhoneNumber);
        txtPrivacy = (TextView) findViewById(R.id.a_txtPrivacy);

        txtReqInf.setOnClickListener(onClick);
        txtWebSite.setOnClickListener(onClick);
        txtPhone.setOnClickListener(onClick);
        txtPrivacy.setOnClickListener(onClick);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's up arrow; finishing returns to the previous screen, and the
        // item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
