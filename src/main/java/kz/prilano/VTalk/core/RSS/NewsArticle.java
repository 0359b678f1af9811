package kz.prilano.VTalk.core.RSS;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * One news article, from the server's news list or a parsed feed. htmlText is the description
 * rendered for display and is not part of the JSON. Two articles are equal when they have the
 * same link and publication date, whatever was done to their texts for display.
 */
public class NewsArticle {
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("link")
    private String link;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("pubDate")
    private String pubDate;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("rssFeedId")
    private String rssFeedId;

    private transient CharSequence htmlText;

    public NewsArticle(String title, String link, String description, String pubDate, String image) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.pubDate = pubDate;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getImage() {
        return image;
    }

    public String getRssFeedId() {
        return rssFeedId;
    }

    public CharSequence getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(CharSequence htmlText) {
        this.htmlText = htmlText;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewsArticle))
            return false;
        NewsArticle other = (NewsArticle) o;
        return Objects.equals(link, other.link) && Objects.equals(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(link, pubDate);
    }
}
