/*
 * Shows the settings screen, where switches mirror boolean preferences stored through SPUtils and
 * rows open the about screen or the consent screen. initViews loads each switch from its
 * preference and routes clicks to onClick, which writes the switch's new state back.
 * checkIfShowDebugInfo counts clicks in groups of three and, when a group spans three seconds or
 * less, opens a dialog that reports stored ad and connection values and lets several of them be
 * edited; every edit is written to preferences as it happens rather than on OK.
 */
package com.free.base.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.free.base.BaseActivity;
import com.free.base.R;
import com.free.base.gdpr.PrivacyActivity;
import com.google.ads.consent.ConsentInformation;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

  private SwitchCompat connectWhenStart;
  private SwitchCompat switchNotification;
  private SwitchCompat connectWithTest;

  public SettingsActivity() {
    super(R.layout.activity_settings);
  }

  public static void startActivity(Activity activity) {
    Intent starter = new Intent(activity, SettingsActivity.class);
    activity.startActivity(starter);
  }

  /**
   * Timestamps of the current group of three clicks, filled in click order at index clickCount % 3
   * and zeroed after every third click.
   */
  private long[] clickTimes = new long[3];
  private int clickCount;

  // three clicks within three seconds open the debug dialog
  public void checkIfShowDebugInfo(View view) {
    // Example: clicks at t, t+1000 and t+2500 ms fill slots 0, 1 and 2; on the third, clickCount
    // becomes 3, the span is 2 s and the dialog opens, while a third click at t+5000 gives 5 s and
    // only resets.
    int index = clickCount % 3;
    clickTimes[index] = System.currentTimeMillis();
    clickCount++;
    long timeSpan = 0L;
    long firstClickTime = clickTimes[0];
    long lastClickTime = clickTimes[2];
    // Before the third click of a group slot 2 is still 0, so the span stays 0 until the group is
    // complete.
    if (firstClickTime > 0L && lastClickTime > firstClickTime) {
      timeSpan = TimeUtils.getTimeSpan(lastClickTime, firstClickTime, TimeConstants.SEC);
    }
    Logger.d("clickCount = " + clickCount + "\ntimeSpan = " + timeSpan
        + "\nclickTimes = " + clickTimes[0] + " " + clickTimes[1] + " " + clickTimes[2]);
    if (clickCount % 3 == 0) {
      // Slot 2 was just written on this click, so it is non-zero here; equal first and last times
      // leave the span at 0, which passes.
      if (lastClickTime != 0L && timeSpan <= 3) {
        showDebugInfo();
      }
      // Resetting after every third click, shown or not, makes the groups fixed rather than
      // sliding: clicks 4 to 6 form the next group.
      clickTimes[0] = 0L;
      clickTimes[1] = 0L;
      clickTimes[2] = 0L;
    }
  }

  private void showDebugInfo() {
    StringBuilder logs = new StringBuilder();
    logs.append("firstInstallTime = " + TimeUtils.millis2String(SPUtils.getInstance()
        .getLong("key_load_ads_install_time_2"), new SimpleDateFormat("HH:mm:ss"))).append(
        "\n");
    logs.append("installedDays = " + SPUtils.getInstance()
        .getLong("key_load_ads_install_days_2", 0)).append("\n");
    logs.append(
            "isLoadFromNetwork = " + SPUtils.getInstance().getBoolean("key_load_ads_from_network_2"))
        .append("\n");
    logs.append("adParamKey = " + SPUtils.getInstance().getString("key_ad_param_name_2", ""));
    long lastCacheTime = SPUtils.getInstance().getLong("key_ads_config_cache_time_2");
    // A stored -1 cache time skips the age calculation and prints -1 for all three units;
    // otherwise each unit is a separate total measured from the same time, not a part of one
    // duration.
    long cacheCostHours = lastCacheTime != -1L ? TimeUtils.getTimeSpanByNow(lastCacheTime,
        TimeConstants.HOUR)
        : -1L;
    long cacheCostMins = lastCacheTime != -1L ? TimeUtils.getTimeSpanByNow(lastCacheTime,
        TimeConstants.MIN)
        : -1L;
    long cacheCostSeconds = lastCacheTime != -1L ? TimeUtils.getTimeSpanByNow(lastCacheTime,
        TimeConstants.SEC)
        : -1L;
    logs.append("\ncachedHours = " + cacheCostHours);
    logs.append("\ncachedMins = " + cacheCostMins);
    logs.append("\ncachedSecs = " + cacheCostSeconds);
    logs.append("\nLocale language = " + Locale.getDefault().getLanguage());
    logs.append("\nLocale country = " + Locale.getDefault().getCountry());
    logs.append("\nIpInfo = "+ SPUtils.getInstance().getString("pref_last_ip_info_key_3"));

    // Inflated into a new FrameLayout, which becomes rootView; the views below are looked up
    // inside it.
    View rootView = View.inflate(this, R.layout.dialog_debug_info, new FrameLayout(this));
    TextView tvLogs = rootView.findViewById(R.id.tvLogs);
    tvLogs.setText(logs.toString());

    // Each switch starts from its stored flag and writes the flag on every change, so no OK press
    // is needed to keep it.
    Switch unblockSwitch = rootView.findViewById(R.id.unblockSwitch);
    unblockSwitch.setChecked(SPUtils.getInstance().getBoolean("key_unblock_ban"));
    unblockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SPUtils.getInstance().put("key_unblock_ban", isChecked);
      }
    });

    Switch proxyAllowSwitch = rootView.findViewById(R.id.proxyAllowSwitch);
    proxyAllowSwitch.setChecked(SPUtils.getInstance().getBoolean("key_proxy_allow"));
    proxyAllowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SPUtils.getInstance().put("key_proxy_allow", isChecked);
      }
    });

    Switch logWinSwitch = rootView.findViewById(R.id.enableLogWinSwitch);
    logWinSwitch.setChecked(SPUtils.getInstance().getBoolean("key_enable_show_log_window"));
    logWinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SPUtils.getInstance().put("key_enable_show_log_window", isChecked);
      }
    });

    Switch enableAdsDebugSwitch = rootView.findViewById(R.id.enableAdsDebugSwitch);
    enableAdsDebugSwitch.setChecked(SPUtils.getInstance().getBoolean("key_enable_ads_debug_mode"));
    enableAdsDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SPUtils.getInstance().put("key_enable_ads_debug_mode", isChecked);
      }
    });

    View btnClearLastConnectMode = rootView.findViewById(R.id.btnClearLastConnectMode);
    btnClearLastConnectMode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SPUtils.getInstance().remove("pref_last_connect_success_mode_key_3");
        ToastUtils.showShort("Clear success");
      }
    });

    final EditText etUserCountry = rootView.findViewById(R.id.etUserCountry);
    String oldUserCountry = SPUtils.getInstance().getString("key_user_country");
    if (!TextUtils.isEmpty(oldUserCountry)) {
      etUserCountry.setText(oldUserCountry);
    }
    etUserCountry.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Every edit drops the stored last connect mode as well as saving the trimmed country; an
        // emptied field saves an empty string.
        SPUtils.getInstance().remove("pref_last_connect_success_mode_key_3");
        SPUtils.getInstance().put("key_user_country", s.toString().trim());

      }
    });
    // Kept in a field so the enable switch listener below can mark and focus it.
    etFixIP = rootView.findViewById(R.id.etFixIP);
    String fixIP = SPUtils.getInstance().getString("key_fix_ip");
    if (!TextUtils.isEmpty(fixIP)) {
      etFixIP.setText(fixIP);
    }
    etFixIP.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String ip = s.toString().trim();
        // Only text that RegexUtils accepts as an IP is saved, so partial input while typing
        // leaves the previously saved value in place.
        if(RegexUtils.isIP(ip)) {
          SPUtils.getInstance().put("key_fix_ip", ip);
        }
      }
    });
    Switch enableFixIPSwitch = rootView.findViewById(R.id.enableFixIP);
    enableFixIPSwitch.setChecked(SPUtils.getInstance().getBoolean("key_enable_fix_ip"));
    enableFixIPSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the saved IP rather than the field text, so text that never passed the IP check
        // does not count.
        String ip = SPUtils.getInstance().getString("key_fix_ip");
        if(isChecked){
          // Enabling without a saved IP marks the field with an error, turns the switch back off
          // and returns before anything is written.
          if (TextUtils.isEmpty(ip)) {
            etFixIP.setError("Please input ip");
            etFixIP.requestFocus();
            // Detaching the listener while unchecking stops this method from running again for the
            // reverted state.
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(false);
            buttonView.setOnCheckedChangeListener(this);
            return;
          }
          SPUtils.getInstance().put("key_enable_fix_ip", true);
        }else{
          SPUtils.getInstance().put("key_enable_fix_ip", false);
        }
      }
    });


    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BaseDarkDialogStyle);
    builder.setView(rootView);
    // Not cancelable, so back presses and outside touches are ignored and only the OK button,
    // whose null listener still dismisses, closes the dialog.
    builder.setCancelable(false);
    builder.setPositiveButton("OK", null);
    builder.show();
  }

  private EditText etFixIP;

  @Override
  protected void initViews() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // These switches use click listeners rather than change listeners, so the setChecked calls
    // below do not write preferences.
    connectWhenStart = findViewById(R.id.connect_vpn_starts_btn);
    TextView tvConnectWhenStart = findViewById(R.id.tvConnectWhenStart);
    tvConnectWhenStart.setText(
        getString(R.string.settings_auto_connect_vpn_starts, AppUtils.getAppName()));
    connectWithTest = findViewById(R.id.connect_with_test_btn);
    switchNotification = findViewById(R.id.switchNotification);
    connectWhenStart.setOnClickListener(this);
    switchNotification.setOnClickListener(this);
    connectWithTest.setOnClickListener(this);

    View tvAboutUs = findViewById(R.id.tv_about_us);
    tvAboutUs.setOnClickListener(this);
    // Switches are only ever set to checked here, so a false preference leaves the layout's
    // initial state; the notification flag counts as true when it was never stored.
    boolean checkedWhenStart = SPUtils.getInstance().getBoolean("key_connect_when_start");
    if (checkedWhenStart) {
      connectWhenStart.setChecked(true);
    }
    if (SPUtils.getInstance().getBoolean("key_connect_with_test")) {
      connectWithTest.setChecked(true);
    }
    boolean showNotification = SPUtils.getInstance().getBoolean("key_show_notification", true);
    if (showNotification) {
      switchNotification.setChecked(true);
    }
    View consentLayout = findViewById(R.id.consentLayout);
    findViewById(R.id.btnChangeConsent).setOnClickListener(this);
    // The consent row is made visible only when the consent SDK places the user in the EEA or an
    // unknown location; otherwise it keeps its layout visibility.
    boolean needConsent = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
    if (needConsent) {
      consentLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // A CompoundButton toggles before its click listener runs, so isChecked already holds the new
    // state written here.
    if (id == R.id.connect_vpn_starts_btn) {
      SPUtils.getInstance()
          .put("key_connect_when_start", connectWhenStart.isChecked());
    } else if (id == R.id.connect_with_test_btn) {
      SPUtils.getInstance().put("key_connect_with_test", connectWithTest.isChecked());
    } else if (id == R.id.switchNotification) {

      SPUtils.getInstance()
          .put("key_show_notification", switchNotification.isChecked());
    } else if (id == R.id.tv_about_us) {
      AboutUsActivity.startActivity(this);
    } else if (id == R.id.btnChangeConsent) {
      PrivacyActivity.startActivity(this, "show_consent_when_load_from_settings");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handles the action bar home item by finishing, the same as the toolbar navigation listener.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
