package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.push.DataResponse;

/**
 * Type token, so fastjson keeps the String payload type.
 */
final class MusicPlayMenu$7$1 extends TypeReference<DataResponse<String>> {
    final MusicPlayMenu$7 owner;

    MusicPlayMenu$7$1(MusicPlayMenu$7 owner) {
        super();
        this.owner = owner;
    }
}
