// Stand-in for PkRSS (com.pkmmte.pkrss): only the members this app calls.
package com.pkmmte.pkrss;

import java.util.List;

public class ParsedFeed {
    private final List<Article> articles;

    public ParsedFeed(List<Article> articles) {
        this.articles = articles;
    }

    public List<Article> getArticles() {
        return articles;
    }
}
