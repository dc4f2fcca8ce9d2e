package com.elvator.support.net;

/**
 * Marks the support library's network task dialogs (AsyncTaskDialog and its web relatives). The
 * result codes they use (200 success, -1, 1000, 1001, 1002, 1004 failures) are written out in the
 * tasks themselves; nothing reads a member of this type.
 */
public interface IRC {
}
