/*
 * Holds one tag's usage record: how many times it has been seen, the day it was first stored, the
 * tag text and the set of action names it arrived with. It is Serializable so that TagManager can
 * write a map of these records to preferences and read it back.
 */
package com.obmetra.news.tech.tagging;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagAttributes implements Serializable{
    /**
     * TagManager changes this value in place. Because equals and hashCode read it, TagManager
     * takes the object out of its queue before the change and puts it back after.
     */
    public Integer count;
    public final Date date;
    public final String tag;
    public Set<String> types;

    /**
     * Starts the type set with the one action that created the record.
     */
    public TagAttributes(Integer count, Date date, String tag, String type) {
        this.types = new HashSet<>();
        this.count = count;
        this.date = date;
        this.tag = tag;
        this.types.add(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TagAttributes.class != o.getClass()) return false;

        TagAttributes that = (TagAttributes) o;

        if (count != null ? !count.equals(that.count) : that.count != null) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        return types != null ? types.equals(that.types) : that.types == null;
    }

    @Override
    public int hashCode() {
        int result = count != null ? count.hashCode() : 0;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (types != null ? types.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds the JSON text from all four fields. A JSONException is printed, and whatever was
        // put before it is still returned.
        JSONObject js = new JSONObject();
        try {
            js.put("count", count);
            js.put("date", date);
            js.put("tag", tag);
            js.put("types", new JSONArray(types));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
}
