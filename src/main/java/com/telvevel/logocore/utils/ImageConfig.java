package com.telvevel.logocore.utils;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Sizes the image loader decodes logo images to.
 */
public class ImageConfig {

    /** Logo images are decoded to at most this size (the size of the large logo images). */
    public static final ImageSize targetSize = new ImageSize(1152, 1152);
}
