package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.QueryResponse;

/**
 * Type token, so fastjson keeps the generic LiveUrlData element type.
 */
final class MusicPlayMenu$6$1 extends TypeReference<QueryResponse<LiveUrlData>> {
    final MusicPlayMenu$6 owner;

    MusicPlayMenu$6$1(MusicPlayMenu$6 owner) {
        super();
        this.owner = owner;
    }
}
