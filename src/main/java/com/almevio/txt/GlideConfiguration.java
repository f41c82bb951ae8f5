package com.almevio.txt;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a
{

    /*
     * Prefer ARGB_8888 when decoding images.
     */
    @Override
    public final void a(f_2 builder) {
        // Each decoded pixel then takes 4 bytes, giving full color and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
