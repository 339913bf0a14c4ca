/*
 * Holds a mutable name and a boxed Integer count; toString prints a null count as "null".
 */
package com.obmetra.news.tech.elements.model;

public class EmojiItem {
    public String name;
    public Integer count;

    public EmojiItem(String name, Integer count) {
        this.name = name;
        this.count = count;
    }

    @Override
    public String toString() {
        return "EmojiItem{" +
                "name='" + name + '\'' +
                ", count=" + count +
                '}';
    }
}
