/*
 * Narrows the return type of the inherited Glide RequestBuilder chain methods so that a chain
 * started on an AppRequestBuilder keeps that type to its end. Most methods forward to the
 * superclass method of the same name and cast the result. loadUrl, t0 and g0 instead call the
 * superclass for its effect and return this. The constructor is package-private, so only code in
 * this package, such as AppRequestManager.d, can create an instance.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.f_2;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Passes all four arguments unchanged to RequestBuilder; this class keeps no state of its own.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b(BaseRequestOptions<?> requestOptions) {
        // The cast throws ClassCastException if the superclass returns a builder that is not an
        // AppRequestBuilder; the same holds for every casting method below.
        return (AppRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // Returns the superclass clone typed as AppRequestBuilder, so callers can branch a
        // configured chain without a cast of their own.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> e(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(int i) {
        return (AppRequestBuilder<TranscodeType>) super.g(i);
    }

    @Override
    public AppRequestBuilder<TranscodeType> S(int placeholderResId) {
        return (AppRequestBuilder<TranscodeType>) super.S(placeholderResId);
    }

    /**
     * Unlike the methods around it, this is not an override: it exposes s0 under a new name,
     * passing the listener through and casting the result.
     */
    public AppRequestBuilder<TranscodeType> withTransition(RequestListener<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.s0(requestListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> U(int targetWidth, int targetHeight) {
        return (AppRequestBuilder<TranscodeType>) super.U(targetWidth, targetHeight);
    }

    @Override
    public AppRequestBuilder<TranscodeType> V(int priority) {
        return (AppRequestBuilder<TranscodeType>) super.V(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> W(Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.W(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Z(f_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.Z(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.a0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.b0(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> c0(Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.c0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f0(boolean isTransformationAllowed) {
        return (AppRequestBuilder<TranscodeType>) super.f0(isTransformationAllowed);
    }

    /**
     * Ignores what u0 returns and hands back this builder, so the chain stays on this instance
     * whatever the superclass returns.
     */
    public AppRequestBuilder<TranscodeType> loadUrl(String url) {
        super.u0(url);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> t0(Object model) {
        // The superclass result is dropped for the same reason as in loadUrl, which also avoids a
        // cast.
        super.t0(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> g0(RequestListener<TranscodeType> requestListener) {
        super.g0(requestListener);
        return this;
    }

}
