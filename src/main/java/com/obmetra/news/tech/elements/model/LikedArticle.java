/*
 * Immutable holder of one liked article's server fields; every field is a public final String set
 * once by the constructor and never changed.
 */
package com.obmetra.news.tech.elements.model;

/**
 * An article the user liked, as the server's liked-articles list gives it.
 */
public class LikedArticle {
    public final String articleId;
    public final String title;
    public final String summary;
    public final String publisher;
    public final String imageUrl;
    public final String url;
    public final String publishTime;
    public final String publisherName;
    public final String category;
    public final String author;

    /**
     * All ten parameters are Strings, so the compiler will not catch swapped arguments; callers
     * must follow this exact order, where publishTime and publisherName come after url.
     */
    public LikedArticle(String articleId, String title, String summary, String publisher, String imageUrl, String url,
                        String publishTime, String publisherName, String category, String author) {
        this.articleId = articleId;
        this.title = title;
        this.summary = summary;
        this.publisher = publisher;
        this.imageUrl = imageUrl;
        this.url = url;
        this.publishTime = publishTime;
        this.publisherName = publisherName;
        this.category = category;
        this.author = author;
    }
}
