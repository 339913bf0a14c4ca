/*
 * Stores only the title; the category id, subcategories, level and color passed to the constructor
 * are discarded.
 */
package com.obmetra.news.tech.elements.model;

import org.json.JSONArray;

public class NewsPageData {
    public final String title;

    public NewsPageData(int categoryId, String title, JSONArray subCategories, int level, String colorArgb) {
        this.title = title;
    }
}
