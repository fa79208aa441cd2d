package com.mivorio.dev710560.app760568;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  /**
   * Sets the PREFER_ARGB_8888 decode preference and changes nothing else on the builder.
   */
  @Override
  public final void a(f_2 builder) {
  // Apply options to the builder here.
      builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }

}
