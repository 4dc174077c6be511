/*
 * Shows the VPN log in a scrolling TextView, filtered by a verbosity level picked on a slider. At
 * creation it copies the existing VpnStatus buffer into logItemList. Between onStart and onStop it
 * listens for new items: newLog wraps each in a Message for mLogHandler, and handleMessage stores
 * it and appends it if it passes the level. Every view change is posted to mLogHandler, so clears
 * and appends run in the order they were queued. The options menu clears the log or shares the
 * filtered text.
 */
package com.free.allconnect.logger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.free.allconnect.R;
import com.free.allconnect.ServerManager;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewOpenLogFragment extends Fragment implements Handler.Callback, SeekBar.OnSeekBarChangeListener,
        VpnStatus.LogListener {

    /**
     * getTime treats any value other than TIME_FORMAT_NONE and TIME_FORMAT_ISO as the short
     * format.
     */
    public static final int TIME_FORMAT_SHORT = 1;
    public static final int TIME_FORMAT_ISO = 2;
    public static final int TIME_FORMAT_NONE = 0;

    private TextView mLogView;
    private SeekBar mLogLevelSlider;
    private Handler mLogHandler = new Handler(this);
    private LogScrollView mScrollView;
    private List<LogItem> logItemList = new ArrayList<>();
    /**
     * Items whose verbosity level is less than or equal to this value are shown. The filter starts
     * at 3.
     */
    private int mLogLevel = 3;

    /**
     * Returns an empty string for TIME_FORMAT_NONE. Otherwise it formats the item's log time and
     * adds a trailing space, so the result can go straight in front of the message text.
     */
    private String getTime(LogItem logItem, int timeFormat) {
        String timeString = "";
        if (timeFormat != TIME_FORMAT_NONE) {
            Date d = new Date(logItem.getLogtime());
            java.text.DateFormat formatter;
            if (timeFormat == TIME_FORMAT_ISO) {
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            } else {
                // The device's short time format needs the fragment to be attached, because it
                // reads settings through getActivity().
                formatter = DateFormat.getTimeFormat(getActivity());
            }
            timeString = formatter.format(d) + " ";

        }
        return timeString;
    }

    /**
     * Shares the same level-filtered, timestamped text as getLogStrByLevel, as plain text through
     * a chooser.
     */
    private void shareLog() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getLogStrByLevel());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_open_openvpn_log_file));
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share Open Log"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_log_menu, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes a snapshot of the buffer at creation. Later items arrive only through newLog while
        // the fragment is started.
        Collections.addAll(logItemList, VpnStatus.getlogbuffer());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_open_new,
                container, false);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        mLogView = view.findViewById(R.id.log_view);
        TextView tvConnectMode = view.findViewById(R.id.tvConnectMode);
        List<String> modes = ServerManager.getInstance().getCurrentCountryProtocols();
        tvConnectMode.setText(TextUtils.concat("country=", ServerManager.getInstance().getUserCountry(),
                " mode=", modes.toString(), "\n"));

        mScrollView = view.findViewById(R.id.scroll_view);
        mLogLevelSlider = view.findViewById(R.id.logLevelSlider);
        mLogLevelSlider.setMax(4);
        mLogLevelSlider.setProgress(mLogLevel);
        // The listener is attached after setProgress, so the initial progress of 3 does not go
        // through onProgressChanged and mLogLevel keeps its field value.
        mLogLevelSlider.setOnSeekBarChangeListener(this);
        refreshLogLine();
        return view;
    }

    /**
     * Empties both the shared VpnStatus buffer and the local list. Any item that logInfo delivers
     * through newLog is queued as a Message, so it is handled after this method has cleared the
     * list and the view.
     */
    public void clearLog() {
        VpnStatus.clearLog();
        VpnStatus.logInfo(R.string.log_open_log_cleared);
        logItemList.clear();
        mLogView.setText("");
    }

    String getLogStrByLevel() {
        StringBuilder sb = new StringBuilder();

        for (LogItem li : logItemList) {

            if (li.getVerbosityLevel() <= mLogLevel) {
                sb.append(getTime(li, TIME_FORMAT_ISO));
                sb.append(li.getString(getActivity()));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clearlog) {
            clearLog();
            return true;
        } else if (item.getItemId() == R.id.send) {
            shareLog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores every item, whatever its level, so that raising the level later through
     * refreshLogLine can still show it. Only items that pass the current level are appended now.
     */
    @Override
    public boolean handleMessage(Message msg) {
        LogItem li = (LogItem) msg.obj;
        logItemList.add(li);
        if (li.getVerbosityLevel() <= mLogLevel) {
            logLine(getTime(li, TIME_FORMAT_ISO) + li.getString(getContext()));
        }
        return true;
    }

    /**
     * The append is posted to mLogHandler so it keeps its place behind any clear queued by
     * refreshLogLine. The scroll is posted again so it runs in a later message, after the text has
     * changed.
     */
    public void logLine(final String line) {
        mLogHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogView.append(line + "\n");
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollToBottom();
                    }
                });
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Slider positions do not map to levels in order. Progress 0 gives -2, 1 gives 1, 2 gives
        // 4, 3 gives 2 and 4 gives 3. For example, moving to position 2 sets level 4, so every
        // item with verbosity 4 or lower is shown.
        Logger.d("progress = " + progress);
        switch (progress) {
            case 0:
                setLogLevel(-2);
                break;
            case 1:
                setLogLevel(1);
                break;
            case 2:
                setLogLevel(4);
                break;
            case 3:
                setLogLevel(2);
                break;
            case 4:
                setLogLevel(3);
                break;
            default:
                setLogLevel(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Changes the filter and rebuilds the whole view from logItemList.
     */
    public void setLogLevel(int newLevel) {
        mLogLevel = newLevel;
        refreshLogLine();
    }

    /**
     * Queues the clear on mLogHandler ahead of the appends, so appends still pending from an
     * earlier refresh land before it and repeated calls don't duplicate lines. It then re-adds
     * every stored item that passes the current level.
     */
    public void refreshLogLine() {
        mLogHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogView.setText("");
            }
        });
        for (LogItem item : logItemList) {
            if (item.getVerbosityLevel() <= mLogLevel) {
                // Lines rebuilt here carry no timestamp, unlike the lines appended by
                // handleMessage.
                logLine(item.getString(getContext()));
            }
        }
    }

    /**
     * VpnStatus may call this off the UI thread. Handing the item to mLogHandler keeps all list
     * and view access on the handler's thread.
     */
    @Override
    public void newLog(LogItem logItem) {
        Message msg = Message.obtain();
        msg.obj = logItem;
        mLogHandler.sendMessage(msg);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Items logged while the fragment is stopped never reach logItemList, since nothing
        // re-reads the buffer on start.
        VpnStatus.addLogListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VpnStatus.removeLogListener(this);
    }
}
