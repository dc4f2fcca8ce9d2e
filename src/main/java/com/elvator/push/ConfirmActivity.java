package com.elvator.push;

import com.elvator.common.DialogActivity;

/**
 * The push screen's delete confirmation: the question comes from the extra "reqCode"
 * (0 deletes the selected message, 1 all messages of its category). RESULT_OK on confirm.
 */
public class ConfirmActivity extends DialogActivity {

    @Override
    protected String getPromptString() {
        if (getIntent().getIntExtra("reqCode", 0) == 1) {
            return "确定要清空该分类下的所有消息吗？";
        }
        return "确定要删除所选消息吗？";
    }
}
