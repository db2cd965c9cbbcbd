/*
 * Data for one suggestion row: kind tag, query text and search URL.
 */
package app.download;

public class Suggestion {
    public String type;
    public String searchUrl;
    public String query;
}
