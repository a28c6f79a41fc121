package com.prideto.redditwallpaper2;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type that GlideRequests keeps.
 */
public final class GlideOptions extends RequestOptions {
}
