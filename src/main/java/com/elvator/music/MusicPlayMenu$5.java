package com.elvator.music;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.common.Preferences;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

final class MusicPlayMenu$5 extends CommonListFragment {
    final MusicPlayMenu menu;

    MusicPlayMenu$5(MusicPlayMenu menu, CommonListActivity activity) {
        super(activity);
        this.menu = menu;
    }

    @Override
    public String getPromptText() {
        return "倍数选择";
    }

    @Override
    public void fillListView(List<DataItem> itemList) {
        PlaybackSpeed[] scales = PlaybackSpeed.values();
        for (int i = 0; i < scales.length; i++) {
            // Each item id is the enum ordinal, saved as "Music_PlaySpeed" and read back as an
            // index. Reordering PlaybackSpeed changes what saved values mean.
            itemList.add(new CommandItem(i, scales[i].getLabel()));
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {

        int newScale = item.cmdStrId;
        Preferences.getInstance().put("Music_PlaySpeed",
                newScale);
        Preferences.getInstance().save();
        Fusion.syncForceTTS("设置成功!");

        if (MusicManager.getInstance().getController() != null) {
            // Playback is paused after a speed change.
            MusicManager.getInstance().getController()
                    .reapplySpeed();
        }

        this.menu.finish();
    }
}
