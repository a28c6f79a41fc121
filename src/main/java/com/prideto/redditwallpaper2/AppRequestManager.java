/*
 * Makes a Glide RequestManager hand out AppRequestBuilder instances and keep its options as
 * AppRequestOptions. d builds the typed builder directly, and e casts the inherited result to the
 * Bitmap-typed builder.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void s(RequestOptions requestOptions) {
        // Options that already have the app type go up unchanged. Any other RequestOptions are
        // passed to b of a fresh AppRequestOptions, and that result is forwarded instead, so the
        // superclass only ever receives the app type here.
        if (requestOptions instanceof AppRequestOptions) {
            super.s(requestOptions);
        } else {
            super.s(new AppRequestOptions().b(requestOptions));
        }
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> d(Class<ResourceType> resourceClass) {
        // b and c are inherited fields; they are handed to the new builder together with this
        // manager.
        return new AppRequestBuilder<>(b, this, resourceClass, c);
    }

    @Override
    public AppRequestBuilder<Bitmap> e() {
        return (AppRequestBuilder<Bitmap>) super.e();
    }
}
