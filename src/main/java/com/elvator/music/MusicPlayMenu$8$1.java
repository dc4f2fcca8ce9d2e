package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.QueryResponse;

/**
 * Type token for detail replies with LiveUrlData items.
 */
final class MusicPlayMenu$8$1 extends TypeReference<QueryResponse<LiveUrlData>> {
    final MusicPlayMenu$8 owner;

    MusicPlayMenu$8$1(MusicPlayMenu$8 owner) {
        super();
        this.owner = owner;
    }
}
