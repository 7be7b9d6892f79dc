/*
 * Declares one image-loading operation with display options and a listener, and exposes the shared
 * ImageLoader singleton as an interface constant for implementers.
 */
package com.lanbetra.quietnotification_plugin.interfaces;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public interface ILoader {
    ImageLoader imageLoader = ImageLoader.getInstance();

    void loadImage(ImageView imageView, String s, DisplayImageOptions options, ImageLoadingListener imageLoadingListener);
}
