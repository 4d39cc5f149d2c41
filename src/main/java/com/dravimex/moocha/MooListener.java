/*
 * Callback receiving a post id, action and Boolean success flag.
 */
package com.dravimex.moocha;

public interface MooListener {
    public void mooSuccessful(int postId, String action, Boolean isSuccess);
}
