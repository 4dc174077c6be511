/*
 * Prepares the process on launch: the utility library and logger first, then ServerManager's
 * stored config, then the start work of an enabled app.
 */
package com.free.allconnect;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.free.base.util.AssetUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class AllConnectApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before AssetUtils.readString, which opens the asset through Utils.getApp().
        Utils.init(this);
        Logger.addLogAdapter(new AndroidLogAdapter());
        ServerManager.getInstance().initLocalConfig(true, AssetUtils.readString("server"));
        ServerManager.getInstance().initIfAppEnabled(this);
    }
}
