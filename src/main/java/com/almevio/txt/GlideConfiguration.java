/*
 * Configures Glide at startup by setting a preferred bitmap decode format through the builder, and
 * registers no extra components.
 */
package com.almevio.txt;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{

    /*
     * Prefer ARGB_8888 when decoding images.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel and keeps alpha, trading memory for image quality.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Nothing to register.
    }

}
