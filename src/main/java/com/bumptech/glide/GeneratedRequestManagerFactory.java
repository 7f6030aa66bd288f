/*
 * Gives Glide's RequestManagerRetriever request managers of the app's ImageRequestManager type,
 * passing the Glide instance, lifecycle, tree node and context through unchanged. Each build call
 * makes a fresh manager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.zalretro.book.giaotieptiengduc.ImageRequestManager;

/**
 * Always builds an ImageRequestManager from the given arguments.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        return new ImageRequestManager(glide, lifecycle, requestManagerTreeNode, context);
    }

}
