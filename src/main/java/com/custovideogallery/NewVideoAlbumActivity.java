/*
 * Reuses NewImageAlbumActivity's grid, selection, hiding and locking unchanged. It swaps in the
 * video collection and its own title.
 */
package com.custovideogallery;

import android.net.Uri;
import android.provider.MediaStore;

import com.custompicturesgallery.NewImageAlbumActivity;

import vault.goldclock.R;

/**
 * The device's videos, picked and hidden like the pictures of NewImageAlbumActivity.
 */
public class NewVideoAlbumActivity extends NewImageAlbumActivity {

    @Override
    protected Uri getMediaUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getTitleId() {
        return R.string.vault_pick_videos;
    }
}
