// Stand-in for PkRSS (com.pkmmte.pkrss): only the members this app calls; links are kept as strings.
package com.pkmmte.pkrss;

public class Article {
    private final String title;
    private final String source;
    private final String description;
    private final String image;
    private final long date;
    private final String pubdate;

    /**
     * date is in milliseconds, 0 when the feed gave no parsable date; pubdate is the raw date text or null.
     */
    public Article(String title, String source, String description, String image, long date, String pubdate) {
        this.title = title;
        this.source = source;
        this.description = description;
        this.image = image;
        this.date = date;
        this.pubdate = pubdate;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public long getDate() {
        return date;
    }

    public String getPubdate() {
        return pubdate;
    }
}
