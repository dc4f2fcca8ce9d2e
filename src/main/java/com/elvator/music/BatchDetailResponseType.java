/*
 * Type token that lets fastjson parse a detail reply's body as a QueryResponse holding LiveUrlData
 * items, keeping the task that created it.
 */
package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.QueryResponse;

/**
 * Type token for detail replies with LiveUrlData items.
 */
final class BatchDetailResponseType extends TypeReference<QueryResponse<LiveUrlData>> {
    final BatchDownloadTask owner;

    BatchDetailResponseType(BatchDownloadTask owner) {
        super();
        this.owner = owner;
    }
}
