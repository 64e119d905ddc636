/*
 * Factory that Glide uses to create request managers. It passes all four arguments unchanged to
 * the GlideRequests constructor.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;

final class GeneratedRequestManagerFactory implements com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory {
    GeneratedRequestManagerFactory() {
    }

    /**
     * Every request manager this factory builds is a GlideRequests.
     */
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        return new vault.goldclock.GlideRequests(glide, lifecycle, treeNode, context);
    }
}
