package com.skt.sptagentgl;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;

/**
 * Stand-in for the agent's installer, which these machines don't have. It reads the provider row
 * named by the "uri" extra and answers RESULT_OK when the row holds bytes, else RESULT_CANCELED.
 */
public class ThemeInstaller extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int result = RESULT_CANCELED;
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("uri")))) {
            if (in.read() != -1) {
                result = RESULT_OK;
            }
        } catch (Exception e) {
            // a row that can't be read installs nothing
        }
        setResult(result);
        finish();
    }
}
