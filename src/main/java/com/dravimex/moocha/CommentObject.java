/*
 * Plain holder for one comment's text, id, timestamps and avatar URL.
 */
package com.dravimex.moocha;

public class CommentObject {
    String comment;
    String timestamp;
    String picture;
    String descriptiveTime;
    int commentId;
}
