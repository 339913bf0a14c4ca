/*
 * Holds one news entry. Every field except readCount and position is final and is set once by the
 * constructor. publisherName is cut to at most 25 characters on the way in, and the other
 * arguments are stored as given. toString prints only the fields from id through publisherName.
 */
package com.obmetra.news.tech.elements.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewsItem {
    public final String id;
    public final String title;
    public final String summary;
    public final String publisher;
    public final String imageUrl;
    public final String articleUrl;
    public final String publishTime;
    public final int tabIndex;
    public final String publisherName;
    public final String category;
    public final String tag;
    public final boolean isTop;
    public final String videoUrl;
    public final String sourceName;
    /**
     * Not final, so the count can be changed after the item is built.
     */
    public int readCount;
    public final int commentCount;
    public final ArrayList<String> tags;
    public final JSONObject extra;
    /**
     * The item's place in its list, set by the list that holds it.
     */
    public int position;

    /**
     * Note the argument order: commentCount comes before readCount. publisherName must not be
     * null. tags and extra are stored by reference, so the caller's later changes show
     * through.
     */
    public NewsItem(String id, String title, String summary, String publisher, String imageUrl, String articleUrl, String publishTime, int tabIndex, String publisherName, String category, String tag, String sourceName, int commentCount, int readCount, boolean isTop, ArrayList<String> tags, JSONObject extra, String videoUrl) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.publisher = publisher;

        this.imageUrl = imageUrl;
        this.articleUrl = articleUrl;
        this.publishTime = publishTime;
        this.tabIndex = tabIndex;
        // Example: a 30-character name keeps characters 0 to 24, while a name of 25 characters or
        // fewer is kept whole.
        this.publisherName = publisherName.length() > 25? publisherName.substring(0, 25) : publisherName;
        this.category = category;
        this.tag = tag;
        this.sourceName = sourceName;
        this.commentCount = commentCount;
        this.readCount = readCount;
        this.isTop = isTop;
        this.tags = tags;
        this.extra = extra;
        this.videoUrl = videoUrl;
    }

    @Override
    public String toString() {
        // Leaves out category, tag, counts, isTop, tags, extra, videoUrl, sourceName and position.
        return "NewsItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", summary='" + summary + '\'' +
                ", publisher='" + publisher + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", articleUrl='" + articleUrl + '\'' +
                ", publish_time='" + publishTime + '\'' +
                ", tabIndex=" + tabIndex +
                ", publisherName='" + publisherName + '\'' +
                '}';
    }
}
