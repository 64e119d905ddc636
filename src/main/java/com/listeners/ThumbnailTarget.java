package com.listeners;

import app.adapter.AlbumAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.b.a.c.b.o;

/**
 * Shows or hides the holder's views depending on the thumbnail load result
 */
public class ThumbnailTarget implements com.b.a.g.c_2<Drawable> {

    AlbumAdapter.AlbumItemHolder holder;
    Context context;

    public ThumbnailTarget(Context context, AlbumAdapter.AlbumItemHolder holder) {
        this.holder = holder;
        this.context = context;
    }

    @Override
    public boolean a(Drawable drawable, Object model, com.b.a.g.a.h<Drawable> target, com.b.a.c.a_2 dataSource, boolean isFirstResource) {
        holder.placeholder.setVisibility(View.GONE);
        holder.nameFrame.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean a(o e, Object model, com.b.a.g.a.h<Drawable> target, boolean isFirstResource) {
        holder.nameFrame.setVisibility(View.VISIBLE);
        holder.nameFrame.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        return false;
    }
}
