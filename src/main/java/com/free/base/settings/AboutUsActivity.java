/*
 * Shows the app name, a space and the version name in one TextView built in code, read from the
 * running package.
 */
package com.free.base.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;

public class AboutUsActivity extends AppCompatActivity {

    /**
     * Started from the given activity's task, with no extras.
     */
    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AboutUsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(AppUtils.getAppName() + " " + AppUtils.getAppVersionName());
        setContentView(textView);
    }
}
