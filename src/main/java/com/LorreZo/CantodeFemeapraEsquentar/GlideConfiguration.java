package com.LorreZo.CantodeFemeapraEsquentar;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a
{
    /**
     * ARGB_8888 costs four bytes per pixel but keeps alpha and full colour.
     */
    @Override
    public final void a(f_2 builder)
    {
        // Prefer full-quality ARGB_8888 bitmaps
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
