package com.elvator.common;

import com.elvator.music.tv.R;

/**
 * String resource ids that the push screen also uses as command ids in switch labels, so they
 * must be compile-time constants (the app's generated R fields are).
 */
public final class StringRes {
    public static final int MSG_LIST_TITLE = R.string.push_msg_list_title;
    public static final int COPY_MSG_TEXT = R.string.push_copy_msg_text;
    public static final int CLEAR_ALL_MSG = R.string.push_clear_all_msg;
    public static final int CLEAR_SEL_MSG = R.string.push_clear_sel_msg;

    private StringRes() {
    }
}
