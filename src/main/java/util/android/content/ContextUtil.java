/*
 * Reads string and boolean resources through the application context, and starts viewer or mail
 * apps from any context.
 */
package util.android.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanbetra.quietnotification_plugin.NotificationApplication;

/**
 * Resources of the application, and handing a page or a mail to another app.
 */
public class ContextUtil {

    public static String str(int resId) {
        return NotificationApplication.getContext().getString(resId);
    }

    public static boolean bool(int resId) {
        return NotificationApplication.getContext().getResources().getBoolean(resId);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context start the viewer. When no app can open the URL,
        // startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // A mailto URI with ACTION_SENDTO limits the choice to mail apps and fills in the
        // recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
