package jp.co.telteno.android.bsreaderfors.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.viewer4.ViewerState;
import jp.co.telteno.android.bsreaderfors.resources.Id;
import jp.co.telteno.android.bsreaderfors.R;

public class MenuAbtBooksurfing extends Activity {
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.abt_booksurfing);


        // about Dialog의 내용 따라 변경
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();

        // viewver version을 setting
        TextView title = (TextView) findViewById(Id.viewer_version_title);
        String temp = LocaleText.localizedTitle(DialogText.APP_VERSION_VIEWER);
        title.setText(temp);

        TextView value = (TextView) findViewById(Id.viewer_version);
        temp = ((ViewerState) extra.get("MENU_DATA")).getTitle();
        value.setText(temp);

        TextView title1 = (TextView) findViewById(Id.app_version_title);
        temp = LocaleText.localizedTitle(DialogText.APP_VERSION_APPLICATION);
        title1.setText(temp);

        TextView value1 = (TextView) findViewById(Id.app_version);
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            // Flag 0 asks only for basic package info, which is enough for versionName. If the
            // lookup throws NameNotFoundException, the app version view keeps its existing text.
            pi = pm.getPackageInfo(getPackageName(), 0);
            value1.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }


        // 저작권 관련 표시
        TextView cop1 = (TextView) findViewById(Id.viewer_contents1);
        temp = LocaleText.localizedTitle(DialogText.APP_VERSION_COPYRIGTH1);
        cop1.setText(temp);

        TextView cop2 = (TextView) findViewById(Id.viewer_contents2);
        temp = LocaleText.localizedTitle(DialogText.APP_VERSION_COPYRIGTH2);
        cop2.setText(temp);

        TextView cop3 = (TextView) findViewById(Id.viewer_contents3);
        temp = LocaleText.localizedTitle(DialogText.APP_VERSION_COPYRIGTH3);
        cop3.setText(temp);

        // The result is set up front, so backing out by any route still reports RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Returning false keeps an options menu from being shown on this screen.
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
        finish();
    }
}
