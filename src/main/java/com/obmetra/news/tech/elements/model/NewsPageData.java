package com.obmetra.news.tech.elements.model;

import org.json.JSONArray;

/**
 * Page result exposing only its title.
 */
public class NewsPageData {
    public final String title;

    public NewsPageData(int networkResultCode, String title, JSONArray data, int nextPageNumber, String nextPageId) {
        this.title = title;
    }
}
