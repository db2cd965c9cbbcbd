/*
 * Wraps one public mutable boolean flag, yOptOut, given at construction.
 */
package com.zalrelin;

public class PrefsObj {

    public boolean yOptOut;

    public PrefsObj(boolean yOptOut) {
        this.yOptOut = yOptOut;
    }

}
