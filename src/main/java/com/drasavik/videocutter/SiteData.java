/*
 * Plain holder for four strings describing a site; helpItem returns one with all fields null.
 */
package com.drasavik.videocutter;

public class SiteData {
    public String name;
    public String link;
    public String background;
    public String foreground;

    public static SiteData helpItem() {
        return new SiteData();
    }
}
