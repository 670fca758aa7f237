package jp.fenroto.evenhead.kodukai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.fenroto.evenhead.kodukai.R;

public class VersionDlg extends Dialog {

    //--------------------------------------------------------------------------------------------
    VersionDlg(Context context) {
        super(context);
        setContentView(R.layout.version);
        setTitle("バージョン情報");

        final TextView textAppName = findViewById(R.id.txt_ver_appname);
        final TextView textCopyright = findViewById(R.id.txt_ver_copyright);
        final TextView textManual = findViewById(R.id.txt_ver_manual);
        final TextView textPolicy = findViewById(R.id.txt_ver_policy);
        final Button   btnOk = findViewById(R.id.btn_ver_ok);

        textAppName.setText(getAppName());
        textCopyright.setText(getCopyright());
        // Links in the parsed HTML respond to taps only once a LinkMovementMethod is also set on
        // the view.
        textManual.setLinksClickable(true);
        textManual.setText(fromHtml(
                "<a href=\"http://docs.example/manual/kodukai.htm\">マニュアル</a>"));
        textManual.setMovementMethod(LinkMovementMethod.getInstance());
        textPolicy.setLinksClickable(true);
        textPolicy.setText(fromHtml(
                "<a href=\"http://docs.example/manual/kodukai/policy.htm\">プライバシーポリシー</a>"));
        textPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        btnOk.setOnClickListener(new OnOk());

        // The window is widened to full width while its height follows the content.
        final Window window = getWindow();
        assert window != null;
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Only the first Back press is passed on; once Back or OK has set the flag, further
        // presses are ignored.
        if ( m_is_clicked ) {
            return;
        } else {
            m_is_clicked = true;
            super.onBackPressed();
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public Bundle onSaveInstanceState() {
        final Bundle bundle = super.onSaveInstanceState();
        // Keeping the flag means a recreated dialog still ignores Back and OK after one of them
        // was used.
        bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        return bundle;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
    }

    //--------------------------------------------------------------------------------------------
    private String getAppName() {
        Context context = getContext();
        // With version name 1.2 the result is the app name followed by " Ver.1.2". If the package
        // lookup fails, the text ends in " Ver." with no version.
        String name = context.getString(R.string.app_name) + " Ver.";
        final PackageManager pkgManager = context.getPackageManager();
        try {
            final PackageInfo info = pkgManager
                    .getPackageInfo(context.getPackageName(), 0);
            name += info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do Nothing
        }
        return name;
    }

    //--------------------------------------------------------------------------------------------
    private String getCopyright() {
        return "Copyright (C) 2017-2024 Sample Maker";
    }

    //--------------------------------------------------------------------------------------------
    private Spanned fromHtml(String html) {
        // Parses the link markup into styled text carrying a URL span that the TextView can make
        // clickable.
        return Html.fromHtml(html);
    }

    //--------------------------------------------------------------------------------------------
    private class OnOk implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Shares the flag with Back, so a double tap, or a tap after Back, does not cancel
            // twice.
            if (m_is_clicked) {
                return;
            } else {
                m_is_clicked = true;
                cancel();
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    private static final String KEY_IS_CLICKED = "is clicked";

    /**
     * Set by the first Back or OK. Nothing in this class clears it, apart from restoring a saved
     * false value.
     */
    private boolean  m_is_clicked = false;
}
