package com.lt.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.lt.app.config.AppConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;

public class App extends Application {
    private static App instance = null;
    private AppConfig config = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try (Reader reader = new InputStreamReader(getAssets().open("config.json"), "UTF-8")) {
            config = new Gson().fromJson(reader, AppConfig.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static App getInstance() {
        return instance;
    }

    public static AppConfig getConfig() {
        return instance.config;
    }

    /** The config's switch with this number, or defaultValue when it has none. */
    public static boolean isFeatureEnabled(int id, boolean defaultValue) {
        final AppConfig config = getConfig();
        final Boolean value = config == null || config.fe == null ? null : config.fe.get(id);
        return value == null ? defaultValue : value;
    }

    public static boolean isEnabled(int id, boolean defaultValue) {
        return isFeatureEnabled(id, defaultValue);
    }

    public static boolean hasPermission(int id, boolean defaultValue) {
        return isFeatureEnabled(id, defaultValue);
    }

    public static String getResString(int id) {
        return instance.getString(id);
    }

    public boolean isFullScreen() {
        return config != null && config.fs;
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /** path resolved against the home URL. */
    public String buildUrl(String path) {
        return URI.create(config.u).resolve(path).toString();
    }

    public String getAppPackageName() {
        return getPackageName();
    }

    public String getWxAppId() {
        return config == null ? null : config.wx;
    }
}
