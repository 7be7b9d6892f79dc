/*
 * Looks up other installed apps through PackageManager: it starts one, reads its label, or reads
 * its icon as a Bitmap, and it also reads this app's own version. Failed lookups end in null, an
 * empty string or zero rather than an exception.
 */
package util.android.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class PackageUtil {

    /**
     * Opens the app's launch screen; nothing happens when it has none.
     */
    public static void switchApp(Context context, String pkg) {
        // Null when the package has no launcher activity or isn't installed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * @return the app's label, or null when it isn't installed
     */
    public static String loadAppName(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any exception, not only NameNotFoundException, ends in null.
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the app's icon, or null when it isn't installed
     */
    public static Bitmap loadAppIcon(Context context, String pkg) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(pkg);
        } catch (Exception e) {
            return null;
        }
        // A BitmapDrawable already holds a bitmap, so it is returned without drawing.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Drawables without a size report -1; clamping to 1 makes a 1 by 1 bitmap instead of a
        // failed createBitmap.
        int w = Math.max(icon.getIntrinsicWidth(), 1);
        int h = Math.max(icon.getIntrinsicHeight(), 1);
        // ARGB_8888 keeps the alpha channel, so transparent parts of the icon stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return bitmap;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
