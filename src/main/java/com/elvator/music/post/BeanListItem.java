package com.elvator.music.post;

import com.elvator.common.DataItem;

/**
 * List row for a reply bean: the row text and description are set on it, and the bean behind the
 * row is kept as the entity.
 */
public class BeanListItem extends DataItem {
    private String item;
    private String description = "";
    private Object entity;

    public BeanListItem() {
    }

    public BeanListItem(String item, Object entity) {
        this.item = item;
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    protected String getItem() {
        return item;
    }

    @Override
    protected String getDescription() {
        return description;
    }
}
