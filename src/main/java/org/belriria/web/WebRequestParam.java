/*
 * Holds one name/value pair for a form body and encodes it when turned into text.
 */
package org.belriria.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One form parameter; toString gives "name=value", both URL-encoded, as WebRequest.makeParams joins them.
 */
public class WebRequestParam {
    private final String name;
    private final String value;

    public WebRequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        try {
            // A null value gives "name=". ("a b", "x&y") gives "a+b=x%26y".
            return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this exception doesn't occur.
            throw new IllegalStateException(e);
        }
    }
}
