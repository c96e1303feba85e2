package com.velreren.video.hd.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * An instance of android.content.BroadcastReceiver monitoring the changes of
 * network, such as network connected, disconnected, network switched from WIFI
 * to 2G/3G and so on.
 * 
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectionChangeReceiver";

    private NetworkInfo mActiveNetInfo;
    private static int mType = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        mActiveNetInfo = connectivityManager.getActiveNetworkInfo();
        if (mActiveNetInfo != null && mActiveNetInfo.isAvailable()) {
            // network has changed from disconnected to connected, we should
            // inform WidgetService to fetch and parse data from the Internet
            if ((QYWidgetModel.getDataContainer() == null || QYWidgetModel.getDataContainer().size() <= 0)
                    && (mActiveNetInfo.getType() == ConnectivityManager.TYPE_WIFI || mActiveNetInfo
                            .getType() == ConnectivityManager.TYPE_MOBILE)) {
                QYWidgetUtils.printLog(TAG, "start service again......");
                context.stopService(new Intent(context, QYWidgetService.class));
                context.startService(new Intent(context, QYWidgetService.class));
            }
        }
    }
}
