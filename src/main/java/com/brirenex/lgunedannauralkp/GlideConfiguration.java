package com.brirenex.lgunedannauralkp;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Asks the builder to decode images as ARGB_8888, the full-alpha 32-bit format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
