package com.drasavik.videocutter;

public class SData {
    public String name;
    public String link;
    public String background;
    public String foreground;

    /**
     * Returns an empty item whose fields are all null.
     */
    public static SData helpItem() {
        return new SData();
    }
}
