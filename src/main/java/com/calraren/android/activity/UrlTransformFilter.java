/*
 * A Linkify transform filter that ignores the matched text and always returns the URL given to the
 * constructor, so every match links to that one target.
 */
package com.calraren.android.activity;

import android.text.util.Linkify;

import java.util.regex.Matcher;

public final class UrlTransformFilter implements Linkify.TransformFilter {

    // Variables
    private final String url;

    public UrlTransformFilter(String url) {
        this.url = url;
    }

    // === IMPLEMENTED METHODS ===
    @Override
    public final String transformUrl(Matcher match, String url) {
        return this.url;
    }
}
