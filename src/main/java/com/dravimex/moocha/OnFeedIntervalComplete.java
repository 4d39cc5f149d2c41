/*
 * Callback with one method that receives a Boolean isAtEnd flag.
 */
package com.dravimex.moocha;

public interface OnFeedIntervalComplete {
    public void chageIsAtEnd(Boolean isAtEnd);
}
