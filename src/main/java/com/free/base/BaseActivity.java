/*
 * Base screen that sets the layout id given to its constructor and then calls initViews.
 */
package com.free.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    private final int layoutId;

    public BaseActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // Runs after setContentView, so findViewById works inside initViews.
        initViews();
    }

    protected abstract void initViews();
}
