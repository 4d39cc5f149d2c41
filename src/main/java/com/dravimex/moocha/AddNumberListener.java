/*
 * Callback that receives whether a number save succeeded.
 */
package com.dravimex.moocha;

public interface AddNumberListener {
     void numberSaved(boolean status);
}
