package app.download;

/**
 * Plain holder for a cut request. Fields are public and never checked.
 */
public class CutInfo {
    public String url ;
    public String cutRange;
    public String title;
    public String path;
}
