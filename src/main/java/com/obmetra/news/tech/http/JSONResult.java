/*
 * The constructor does all the parsing, so a JSONResult only exists for an answer that matched its
 * ResultType.
 */
package com.obmetra.news.tech.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer, parsed as the call's ResultType says: an object, an array or plain text. Only
 * the field of that type is set; text always holds the raw answer.
 */
public class JSONResult {

    public enum ResultType {OBJECT, ARRAY, STRING}

    public final ResultType type;
    public final String text;
    public JSONObject jsonObject;
    public JSONArray array;

    /**
     * Throws JSONException when the text does not parse; for STRING both jsonObject and array stay
     * null.
     */
    public JSONResult(ResultType type, String text) throws JSONException {
        this.type = type;
        this.text = text;
        if (type == ResultType.OBJECT) {
            jsonObject = new JSONObject(text);
        } else if (type == ResultType.ARRAY) {
            array = new JSONArray(text);
        }
    }
}
