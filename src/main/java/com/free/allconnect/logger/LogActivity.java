/*
 * Hosts NewOpenLogFragment as the whole content of the screen.
 */
package com.free.allconnect.logger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the VPN log screen under the action bar.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because after a recreate the fragment manager restores the
        // fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new NewOpenLogFragment())
                    .commit();
        }
    }
}
