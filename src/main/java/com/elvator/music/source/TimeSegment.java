/*
 * Time span with start, end, order and weight, none of which change after construction. Instances
 * sort by order alone, not by start, and toString renders the getter values as JSON.
 */
package com.elvator.music.source;

import com.alibaba.fastjson.JSON;

public final class TimeSegment implements Comparable {
    private int end;
    private int order;
    private int start;

    private int weight;

    public TimeSegment(int start, int end, int order, int weight) {
        this.start = start;
        this.end = end;
        this.order = order;
        this.weight = weight;
    }

    public final int getEnd() {
        return end;
    }

    public final int getStart() {
        return start;
    }

    public final int getLength() {
        return end - start;
    }

    @Override
    public final int compareTo(Object o) {
        TimeSegment comparedTo = (TimeSegment) o;
        // Negative when this order is lower: orders 3 and 5 give -2.
        return this.order - comparedTo.order;
    }

    public final int getOrder() {
        return order;
    }

    public final int getWeight() {
        return weight;
    }

    @Override
    public final String toString() {
        return JSON.toJSONString(this);
    }
}
