package com.obmetra.news.tech.elements.model;

import org.json.JSONArray;

/**
 * Page result exposing only its title.
 */
public class NewsPageDataWithFlag {
    public final String title;

    public NewsPageDataWithFlag(int networkResultCode, String title, JSONArray data, int nextPageNumber, String nextPageId, boolean fromServer) {
        this.title = title;
    }
}
