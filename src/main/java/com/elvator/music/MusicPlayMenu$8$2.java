package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.post.QueryResponse;

/**
 * Type token for page list replies with BaseItem items.
 */
final class MusicPlayMenu$8$2 extends TypeReference<QueryResponse<BaseItem>> {
    final MusicPlayMenu$8 owner;

    MusicPlayMenu$8$2(MusicPlayMenu$8 owner) {
        super();
        this.owner = owner;
    }
}
