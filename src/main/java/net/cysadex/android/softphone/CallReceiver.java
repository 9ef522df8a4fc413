/*
 * Reacts to a broadcast by taking its current result data as a number and putting "**" in front of
 * it. It starts an ACTION_CALL for that number through a chooser and then directly. Finally it
 * sets the result data to null.
 */
package net.cysadex.android.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {
  static final String patternToAdd = "**";

  @Override public void onReceive(Context context, Intent intent) {
    Log.d("CallReceiver", "CallReceiver " + intent.getClass() + " | " + intent.getAction() + " | " + getResultData());
    Log.d("CallReceiver", "CallReceiver Show ACTION_CALL " + patternToAdd + getResultData());
    Intent i  = new Intent(Intent.ACTION_CALL);
    // For a result of "5551234", the call URI is tel:**5551234.
    i.setData(Uri.fromParts("tel", patternToAdd + getResultData(), null));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Intent ci = Intent.createChooser(i, "TITLE");
    ci.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(ci);
    try {
      // Starting the call directly needs the call permission; a SecurityException is printed and
      // ignored.
      context.startActivity(i);
    } catch (SecurityException e) {
      e.printStackTrace();
    }
    setResultData(null);
  }
}
