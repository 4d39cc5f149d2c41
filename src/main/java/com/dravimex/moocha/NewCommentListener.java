/*
 * Callback receiving whether a comment posted and the server's JSON reply.
 */
package com.dravimex.moocha;

import org.json.JSONObject;

public interface NewCommentListener {
    public void CommentPosted(boolean isPosted, JSONObject jsonObject);
}
