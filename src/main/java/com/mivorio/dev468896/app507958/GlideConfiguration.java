package com.mivorio.dev468896.app507958;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration
    implements com.bumptech.glide.d.a
{
    /**
     * Only this one builder setting is changed; all others keep their defaults.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 bitmaps when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
