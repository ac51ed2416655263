/*
 * Sets app-wide Glide options: decoding prefers full-colour ARGB_8888 bitmaps.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Prefer full-quality ARGB_8888 bitmaps
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers nothing, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
