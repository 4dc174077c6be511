/*
 * Shows the privacy text in a single TextView built in code, with no layout file; callers open it
 * through startActivity with a tag telling where they came from.
 */
package com.free.base.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.free.base.R;

public class PrivacyActivity extends AppCompatActivity {

    public static final String EXTRA_FROM = "key_from";

    /**
     * Uses the given Activity as context, so the new screen joins its task without a new-task
     * flag.
     */
    public static void startActivity(Activity activity, String from) {
        Intent starter = new Intent(activity, PrivacyActivity.class);
        starter.putExtra(EXTRA_FROM, from);
        activity.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TextView is created here and becomes the whole content view.
        TextView textView = new TextView(this);
        textView.setText(R.string.privacy_text);
        setContentView(textView);
    }
}
