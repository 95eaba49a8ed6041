/*
 * Builds a URL-encoded query string through chained add calls, with an optional path prefix in the
 * form path?query.
 */
package com.galtavia.backstage.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HTTPQueryBuilder {
    private String query;
    private String file;
    
    public HTTPQueryBuilder() {}
    
    public HTTPQueryBuilder(String file) {
        this.file = file;
    }
    
    public HTTPQueryBuilder add(String name, String value) {
        // The first pair starts the string and each later pair is preceded by an ampersand, so no
        // separator leads or trails.
        if(query == null)
            query = new String();
        else
            query += "&";
        
        encode(name, value);
        return this;
    }
    
    public HTTPQueryBuilder add(String name, int value) {
        if(query == null)
            query = new String();
        else
            query += "&";
        
        encode(name, "" + value);
        return this;
    }

    public HTTPQueryBuilder add(String name, long value) {
        if(query == null)
            query = new String();
        else
            query += "&";
        
        encode(name, "" + value);
        return this;
    }

    private void encode(String name, String value) {
        try {
            // Name and value are encoded as UTF-8 form data. For example, add("q", "a b").add("n",
            // 2) gives q=a+b&n=2, and with the path list it gives list?q=a+b&n=2.
            query += URLEncoder.encode(name, "UTF-8");
            query += "=";
            query += URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Broken VM does not support UTF-8");
        }
    }
    
    public String getQuery() {
        if(file == null)
            return query;
        else
            return file + "?" + query;
    }
    
    @Override
    public String toString() {
        return getQuery();
    }
}
