/*
 * Lets Universal Image Loader show installed app icons. A URI that starts with the package prefix
 * is resolved through BitmapLoader's icon cache and re-encoded as an in-memory PNG stream for the
 * loader to decode. URIs with any other scheme take the base downloader's path unchanged.
 */
package com.lanbetra.quietnotification_plugin.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanbetra.quietnotification_plugin.util.Constants;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves "package://" + package name as that installed app's icon; other schemes as before.
 */
public class PackageIconDownloader extends BaseImageDownloader {

    public PackageIconDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (!imageUri.startsWith(Constants.PREFIX_PACKAGE)) {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
        String pkg = imageUri.substring(Constants.PREFIX_PACKAGE.length());
        Bitmap icon = BitmapLoader.getInstance().getBitmap(pkg, BitmapLoader.TaskType.INSTALLED_APK);
        if (icon == null) {
            // Throwing when the app isn't installed makes the loader report a failed load instead
            // of decoding nothing.
            throw new FileNotFoundException(imageUri);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored; the cached bitmap is compressed again
        // on every request.
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
