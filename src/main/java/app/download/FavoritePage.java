package app.download;

/**
 * A favourite page: its URL, the path of its icon (cutRange), its title and the path of its
 * screenshot. The field names are the keys of the saved favourites file.
 */
public class FavoritePage {
    public String url ;
    public String cutRange;
    public String title;
    public String path;
}
