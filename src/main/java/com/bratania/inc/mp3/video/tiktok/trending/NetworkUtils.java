package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether the feeds can be fetched. YouTubeService checks the network state permission once
 * per process and keeps the answer here.
 */
public final class NetworkUtils {

    public static boolean networkChecked = false;
    public static boolean hasNetworkPermission = false;

    private NetworkUtils() {
    }

    /** True when the host of the URL answers at all, whatever the status. */
    public static boolean isReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** True when the device has a connected network; needs ACCESS_NETWORK_STATE. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
