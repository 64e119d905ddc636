/*
 * Glide request listener that switches an album holder's views according to the thumbnail load
 * result. On success it hides both the placeholder and the name frame, so only the image shows. On
 * failure it shows the name frame with a fade-in and leaves the placeholder as it was. Both
 * methods return false, so Glide still delivers the drawable or the error to the target as usual.
 */
package com.listeners;

import app.adapter.AlbumAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Shows or hides the holder's views depending on the thumbnail load result
 */
public class ThumbnailTarget implements RequestListener<Drawable> {

    AlbumAdapter.AlbumItemHolder holder;
    Context context;

    public ThumbnailTarget(Context context, AlbumAdapter.AlbumItemHolder holder) {
        this.holder = holder;
        this.context = context;
    }

    @Override
    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        holder.placeholder.setVisibility(View.GONE);
        holder.nameFrame.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        holder.nameFrame.setVisibility(View.VISIBLE);
        holder.nameFrame.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        return false;
    }
}
