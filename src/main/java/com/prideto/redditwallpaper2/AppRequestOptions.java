/*
 * Narrows the return type of the inherited RequestOptions chain methods to AppRequestOptions, so
 * option chains keep this type and match the methods that AppRequestBuilder overrides. Each method
 * forwards to the superclass method of the same name. All but P cast the returned object, while P
 * calls the superclass for its effect and returns this. The class is final, so each cast has to
 * match this exact type.
 */
package com.prideto.redditwallpaper2;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.f_2;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public AppRequestOptions b(BaseRequestOptions<?> requestOptions) {
        // AppRequestManager.s relies on this cast to wrap plain RequestOptions; it throws
        // ClassCastException if the superclass returns a different options type.
        return (AppRequestOptions) super.b(requestOptions);
    }

    @Override
    public AppRequestOptions c() {
        return (AppRequestOptions) super.c();
    }

    @Override
    public AppRequestOptions clone() {
        // Returns the superclass clone typed as AppRequestOptions, so callers need no cast of
        // their own.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions e(Class<?> resourceClass) {
        return (AppRequestOptions) super.e(resourceClass);
    }

    @Override
    public AppRequestOptions f(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions g(int i) {
        return (AppRequestOptions) super.g(i);
    }

    @Override
    public AppRequestOptions P() {
        // The superclass result is not used; returning this keeps the chain on this instance
        // without a cast.
        super.P();
        return this;
    }

    @Override
    public AppRequestOptions S(int placeholderResId) {
        return (AppRequestOptions) super.S(placeholderResId);
    }

    @Override
    public AppRequestOptions U(int targetWidth, int targetHeight) {
        return (AppRequestOptions) super.U(targetWidth, targetHeight);
    }

    @Override
    public AppRequestOptions V(int priority) {
        return (AppRequestOptions) super.V(priority);
    }

    @Override
    public AppRequestOptions W(Priority priority) {
        return (AppRequestOptions) super.W(priority);
    }

    @Override
    public AppRequestOptions Z(f_2 key) {
        return (AppRequestOptions) super.Z(key);
    }

    @Override
    public AppRequestOptions a0(float sizeMultiplier) {
        return (AppRequestOptions) super.a0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions b0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.b0(skipMemoryCache);
    }

    @Override
    public AppRequestOptions c0(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.c0(transformation);
    }

    @Override
    public AppRequestOptions f0(boolean isTransformationAllowed) {
        return (AppRequestOptions) super.f0(isTransformationAllowed);
    }
}
