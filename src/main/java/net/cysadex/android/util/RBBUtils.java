package net.cysadex.android.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.List;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import de.hdodenhof.circleimageview.CircleImageView;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.UserHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.model.UIChatContact;

/**
 * Small helpers shared by the screens: number formatting, server error texts, the files of a chat
 * message, and the avatars (a CircleImageView over a CardView with a TextView on top). An avatar
 * shows the person's picture from UserHelper; without one, the TextView shows the extension of a
 * company number ("5000,201" shows "201"), or else the initials of the contact's name; a number
 * that gives neither shows the plain contact icon.
 */
public class RBBUtils {

    /**
     * Side in pixels of the picture drawn for a group.
     */
    private static final int GROUP_PICTURE_SIZE = 192;

    public static String formatPhoneNumber(String number) {
        return PhoneHelper.getInstance().formatPhoneNumber(number);
    }

    /**
     * Shows a reply starting with "error" (e.g. "error: not a member") as a toast: the text after
     * that word, or a generic message when there is none.
     */
    public static void manageServerError(String reply) {
        String message = removeErrorWord(reply);
        if (message.isEmpty()) {
            NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
        } else {
            NotificationHelper.getInstance().toastNotify(message);
        }
    }

    /**
     * @param senderror what went wrong when a message was sent: the server's warning lines or the
     * connection error
     * @return the text shown under the message
     */
    public static String computeErrorMessage(String senderror) {
        String message = removeErrorWord(senderror);
        if (message.isEmpty()) {
            return LifeCycleHelper.getInstance().getAppContext().getString(getID("string", "error"));
        }
        return message;
    }

    /**
     * Opens a file with the app the user picks for its type.
     * @param extension the extension the file had when it was sent, with its dot (".pdf"); the file
     * on disk has another name
     */
    public static void openFile(Context context, File file, String extension) {
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", "").toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * @return true when the conversation folder holds a file of this message (baseName.vm,
     * baseName.txt, baseName.file0, ...)
     */
    public static boolean fileExist(String conversationID, String baseName) {
        return getMessageFiles(conversationID, baseName).length > 0;
    }

    public static void deleteFiles(String conversationID, String baseName) {
        for (File file : getMessageFiles(conversationID, baseName)) {
            file.delete();
        }
    }

    /**
     * Gives every file of a message a new base name, keeping what follows it (".vm",
     * ".file0_preview", ...).
     */
    public static void renameFiles(String conversationID, String oldBaseName, String newBaseName) {
        for (File file : getMessageFiles(conversationID, oldBaseName)) {
            file.renameTo(new File(file.getParentFile(), newBaseName + file.getName().substring(oldBaseName.length())));
        }
    }

    public static void applyUserPicture(Context context, CircleImageView photo, CardView cardView, TextView text, String number) {
        applyPicture(context, photo, cardView, text, UserHelper.getInstance().getSmallPictureDrawable(number, context), computeLabel(number));
    }

    /**
     * Same as applyUserPicture; the circle shown while the avatar is pressed gets its colour.
     */
    public static void applySmallUserPicture(Context context, CircleImageView photo, CardView cardView, TextView text, String number, CardView expandStateCircle) {
        applyUserPicture(context, photo, cardView, text, number);
        if (expandStateCircle != null) {
            expandStateCircle.setCardBackgroundColor(context.getColor(R.color.triplet_blue_icones));
        }
    }

    /**
     * Avatar of a contact of the phone's address book: its photo there, else the initials of its
     * name.
     */
    public static void applyUserPictureByID(Context context, CircleImageView photo, CardView cardView, TextView text, String contactId, String displayName) {
        Drawable picture = null;
        try {
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
            if (input != null) {
                picture = Drawable.createFromStream(input, contactId);
                input.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        applyPicture(context, photo, cardView, text, picture, computeInitials(displayName));
    }

    /**
     * One picture split between the first three members (two halves, or a half and two quarters),
     * each part showing the member's picture or label.
     */
    public static void applyGroupPicture(Context context, List<UIChatContact> contacts, CircleImageView photo, CardView cardView, TextView text) {
        int color = context.getColor(R.color.triplet_blue_icones);
        int count = Math.min(contacts.size(), 3);
        int size = GROUP_PICTURE_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < count; i++) {
            Rect part;
            if (count == 1) {
                part = new Rect(0, 0, size, size);
            } else if (i == 0) {
                part = new Rect(0, 0, size / 2, size);
            } else if (count == 2) {
                part = new Rect(size / 2, 0, size, size);
            } else {
                part = new Rect(size / 2, (i - 1) * size / 2, size, i * size / 2);
            }
            String number = contacts.get(i).getContactNumber();
            Drawable picture = UserHelper.getInstance().getSmallPictureDrawable(number, context);
            if (picture instanceof BitmapDrawable) {
                drawCropped(canvas, ((BitmapDrawable) picture).getBitmap(), part, paint);
            } else {
                drawLabel(canvas, computeLabel(number), part);
            }
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        if (count > 1) canvas.drawLine(size / 2, 0, size / 2, size, paint);
        if (count > 2) canvas.drawLine(size / 2, size / 2, size, size / 2, paint);
        cardView.setCardBackgroundColor(color);
        photo.setBorderColor(color);
        photo.setImageBitmap(bitmap);
        photo.setVisibility(View.VISIBLE);
        text.setVisibility(View.GONE);
    }

    /**
     * A conference of more than three people: the number of people on the call.
     */
    public static void applyConferencePicture(Context context, List<UIChatContact> contacts, CircleImageView photo, CardView cardView, TextView text) {
        applyPicture(context, photo, cardView, text, null, String.valueOf(contacts.size()));
    }

    private static void applyPicture(Context context, CircleImageView photo, CardView cardView, TextView text, Drawable picture, String label) {
        int color = context.getColor(R.color.triplet_blue_icones);
        photo.setBorderColor(color);
        photo.setVisibility(View.VISIBLE);
        if (picture != null) {
            photo.setImageDrawable(picture);
            text.setVisibility(View.GONE);
            return;
        }
        cardView.setCardBackgroundColor(color);
        if (!label.isEmpty()) {
            photo.setImageDrawable(null);
            text.setText(label);
            text.setVisibility(View.VISIBLE);
        } else {
            photo.setImageResource(context.getResources().getIdentifier("ic_contact_picture_white", "drawable", context.getPackageName()));
            text.setVisibility(View.GONE);
        }
    }

    /**
     * @return the extension of a company number ("5000,201" or a bare "201"), else the initials of
     * the contact's name, else ""
     */
    private static String computeLabel(String number) {
        if (number == null || number.isEmpty()) return "";
        if (number.contains(",")) return number.substring(number.indexOf(',') + 1);
        if (number.length() < 6) return number;
        return computeInitials(PhoneHelper.lookUpDisplayNameByNumber(number));
    }

    /**
     * First letters of the first two words, in capitals: "Ana Maria Silva" gives "AM".
     */
    private static String computeInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) initials += words[1].substring(0, 1);
        return initials.toUpperCase();
    }

    private static void drawCropped(Canvas canvas, Bitmap bitmap, Rect part, Paint paint) {
        // The middle of the picture with the part's proportions.
        float scale = Math.max((float) part.width() / bitmap.getWidth(), (float) part.height() / bitmap.getHeight());
        int width = (int) (part.width() / scale);
        int height = (int) (part.height() / scale);
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + width, top + height), part, paint);
    }

    private static void drawLabel(Canvas canvas, String label, Rect part) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(part.width(), part.height()) * 0.4f);
        canvas.drawText(label, part.exactCenterX(), part.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /**
     * Files of a message are named after its base name followed by a dot.
     */
    private static File[] getMessageFiles(String conversationID, final String baseName) {
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(),
                ConversationHelper.conversationDirectory + File.separator + conversationID);
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(baseName + ".");
            }
        });
        return (files == null) ? new File[0] : files;
    }

    /**
     * Drops a leading "error" and the separators after it; spaces and line breaks become one
     * space.
     */
    private static String removeErrorWord(String text) {
        String message = (text == null) ? "" : text.trim();
        if (message.toLowerCase().startsWith("error")) {
            message = message.substring("error".length());
        }
        return message.replaceAll("\\s+", " ").replaceFirst("^[ :\\-]+", "").trim();
    }

    private static int getID(String type, String name) {
        Context context = LifeCycleHelper.getInstance().getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
