/*
 * Plain public-field holder for one feed post's values and whether the user liked it.
 */
package com.dravimex.moocha;

public class FeedObject {
    public String Url;
    public String Description;
    public String TOL;
    public String TimeStamp;
    public int PostId;
    public int Moos;
    public String Location;
    public boolean isLiked;

}
