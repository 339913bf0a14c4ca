/*
 * Records that an article was added or removed for a user, and converts it to and from JSON with
 * the keys is_add, articleId, userId and name. toJson prints any JSONException and returns the
 * object as far as it was filled. With org.json, putting a null name removes that key, so reading
 * such JSON back throws. The JSON constructor throws when any of the four keys is missing or has
 * the wrong type.
 */
package com.obmetra.news.tech.elements.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAction {
    public final boolean isAdd;
    public final long articleId;
    public final long userId;
    public final String name;

    public ArticleAction(boolean isAdd, long articleId, long userID, String name) {
        this.isAdd = isAdd;
        this.articleId = articleId;
        this.userId = userID;
        this.name = name;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("is_add", isAdd);
            jsonObject.put("articleId", articleId);
            jsonObject.put("userId", userId);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public ArticleAction(JSONObject object) throws JSONException {
        isAdd = object.getBoolean("is_add");
        articleId = object.getLong("articleId");
        userId = object.getLong("userId");
        name = object.getString("name");
    }
}
