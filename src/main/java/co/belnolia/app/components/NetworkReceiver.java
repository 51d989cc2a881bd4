/*
 * On each broadcast it receives, looks up the active network through ConnectivityManager and hands
 * whether it is connected to the WebviewActivity given at construction, through
 * reactToConnectivityChange.
 */
package co.belnolia.app.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.belnolia.app.WebviewActivity;

public class NetworkReceiver extends BroadcastReceiver {
    public WebviewActivity activity;

    public NetworkReceiver(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Asks for the state now rather than reading it from the broadcast.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as offline, so the activity gets false rather than an
        // exception.
        activity.reactToConnectivityChange(networkInfo != null && networkInfo.isConnected());
    }
}
