/*
 * Answers every file open on this provider by opening the chosen or default ringtone through the
 * content resolver and handing back that descriptor, whatever the requested path; the query,
 * insert, delete and update methods do nothing.
 */
package net.cysadex.android.helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.FileNotFoundException;

/**
 * Serves the sound of the incoming-call notification channel,
 * content://<package>.call_sound_provider/start_ringing (see NotificationHelper): the ringtone
 * chosen in the preference APRingtone, else the phone's default ringtone, as playRinging uses.
 */
public class CallSoundProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The preference is read on each open, so a newly chosen ringtone applies to the next open
        // without restarting anything.
        String strRingtonePreference = PreferenceHelper.getInstance().getStringPreference("APRingtone", null);
        Uri ringtoneUri;
        if (strRingtonePreference == null) {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE);
        } else {
            ringtoneUri = Uri.parse(strRingtonePreference);
        }
        // The default ringtone can be unset, giving null; the exception then names the requested
        // URI, not the ringtone.
        if (ringtoneUri == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Always opened read-only, ignoring the requested mode.
        return getContext().getContentResolver().openAssetFileDescriptor(ringtoneUri, "r");
    }

    @Override
    public String getType(Uri uri) {
        return "audio/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows to list; this provider only serves files.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
