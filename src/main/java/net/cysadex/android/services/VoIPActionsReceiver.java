package net.cysadex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.cysadex.android.helpers.LifeCycleHelper;

public class VoIPActionsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("onReceive: VoIPActionsReceiver");

        // Build the intent for the call states service
        final Intent voipServiceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
        // Only the action is forwarded. The extras of the received intent are not copied into the
        // service intent.
        voipServiceIntent.setAction(intent.getAction()); // Forward the received action
        // Start the CallStatesForeGroundService with the intent
        LifeCycleHelper.getInstance().getAppContext().startService(voipServiceIntent);
    }
}
