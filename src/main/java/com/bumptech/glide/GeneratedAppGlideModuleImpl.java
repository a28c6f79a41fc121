/*
 * Registers this app's Glide components by handing the Registry to a new RwcGlideLibraryModule. It
 * turns off Glide's search for modules declared in the manifest and excludes no module class. It
 * gives Glide a factory whose request managers are all GlideRequests, which is what makes the cast
 * in GlideApp.with hold.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.prideto.redditwallpaper2.GlideRequests;
import com.prideto.redditwallpaper2.RwcGlideLibraryModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module, which Glide loads by this name: it registers RwcGlideLibraryModule's
 * components and makes Glide.with hand out GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * The context is not used, and no state is kept.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Every component registration happens inside RwcGlideLibraryModule; this class adds none
        // of its own.
        new RwcGlideLibraryModule().registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // With false, only the registration above applies, because Glide does not look for modules
        // listed in the manifest.
        return false;
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // Every request manager Glide builds comes from here, so GlideApp.with can cast
                // Glide.with's result to GlideRequests without failing.
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
