/*
 * Deletes the current local song's file after the user confirms in a dialog. When the file is
 * removed, the matching MediaStore row is deleted by path. The menu then returns RESULT_OK with a
 * deleted flag and closes. A refused or failed delete only speaks a failure, and a cancelled
 * dialog does nothing.
 */
package com.elvator.music;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;

import java.io.File;

final class SongDeleteConfirmListener implements FullScreenDialog.onResultListener {
    final PlayMenuItemClickListener owner;

    SongDeleteConfirmListener(PlayMenuItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean confirmed) {
        if (confirmed) {
            boolean delete = false;
            // An exception from the MediaStore delete leaves delete true, so the success path
            // still runs; an exception before the file is removed leaves it false.
            try {
                delete = (new File(owner.menu.currentLocalItem.path)).delete();
                if (delete) {
                    owner.menu.getContentResolver().delete(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "_data=?",
                            new String[]{owner.menu.currentLocalItem.path});
                }
            } catch (Exception e) {
            }
            if (delete) {
                Fusion.syncForceTTS("删除成功");
                Intent result = new Intent();
                result.putExtra("deleted", true);
                owner.menu.setResult(Activity.RESULT_OK, result);
                owner.menu.finish();
            } else {
                Fusion.syncTTS("删除失败,请使用文件管理器删除！");
            }
        }
    }
}
