/*
 * Holds one message as a bean that fastjson fills from the poll reply and from the stored file. In
 * the list, the message text is the row and the formatted push time is its description.
 */
package com.elvator.push;

import com.elvator.common.DataItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.text.Formatter;

/**
 * One received push message (a row of the message list). pushTime is in epoch milliseconds.
 */
public class PushMessage extends DataItem implements ListTouchFormActivity.ListItem {
    private int id;
    private String category;
    private String messageText;
    private long pushTime;

    /**
     * Required by ListTouchFormActivity.ListItem; PushPoll also reads it to track the highest id
     * seen.
     */
    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    @Override
    protected String getItem() {
        return messageText;
    }

    @Override
    protected String getDescription() {
        return Formatter.formatDate(pushTime);
    }
}
