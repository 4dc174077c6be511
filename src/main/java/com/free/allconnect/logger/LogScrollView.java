/*
 * ScrollView that can jump to its end, so the newest log line is in view.
 */
package com.free.allconnect.logger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class LogScrollView extends ScrollView {

    public LogScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollToBottom() {
        // FOCUS_DOWN scrolls to the bottom edge of the content.
        fullScroll(View.FOCUS_DOWN);
    }
}
