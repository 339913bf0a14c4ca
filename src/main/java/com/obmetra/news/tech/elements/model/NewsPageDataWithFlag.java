/*
 * Stores only the title; every other constructor argument, including fromServer, is discarded
 * without being kept.
 */
package com.obmetra.news.tech.elements.model;

import org.json.JSONArray;

public class NewsPageDataWithFlag {
    public final String title;

    public NewsPageDataWithFlag(int categoryId, String title, JSONArray subCategories, int level, String colorArgb, boolean fromServer) {
        this.title = title;
    }
}
