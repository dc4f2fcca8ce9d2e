/*
 * Subclasses fastjson's TypeReference so a list-page reply keeps its full generic type,
 * QueryResponse of BaseItem, when parsed.
 */
package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.post.QueryResponse;

final class BatchPageResponseType extends TypeReference<QueryResponse<BaseItem>> {
    final BatchDownloadTask owner;

    BatchPageResponseType(BatchDownloadTask owner) {
        super();
        this.owner = owner;
    }
}
