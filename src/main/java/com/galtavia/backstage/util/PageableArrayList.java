/*
 * Holds the loaded items of a paged result, along with paging counters set by the loader and the
 * time the first page arrived, which gives the collection's age in seconds.
 */
package com.galtavia.backstage.util;

import java.util.ArrayList;
import java.util.Date;

public class PageableArrayList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 8375707381062693893L;
    
    private final int pageSize;
    private int pageCount;
    private int pagesLoaded;
    private int itemCount;
    private Date firstPageLoadTime;

    public PageableArrayList(int pageSize)
    {
        this.pageSize = pageSize;
        // Starting at one page means hasMorePages is true until the first page is marked loaded.
        this.pageCount = 1;
    }
    
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
    
    public int getItemCount() {
        return itemCount;
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    public void setPagesLoaded(int pages) {
        this.pagesLoaded = pages;
        
        // Only setting exactly one loaded page stamps the time, so loading later pages leaves the
        // age running from the first page.
        if(pagesLoaded == 1)
            firstPageLoadTime = new Date();
    }
    
    public boolean hasMorePages() {
        return pageCount > pagesLoaded;
    }
    
    public int getPagesLoaded() {
        return pagesLoaded;
    }
    
    @Override
    public void clear() {
        super.clear();
                
        // Clearing resets to the initial single-page state with nothing loaded and no age;
        // itemCount is not touched.
        setPageCount(1);
        setPagesLoaded(0);
        firstPageLoadTime = null;
    }
    
    /**
     * Returns the age of the collection in seconds.
     * If the collection has no age (never valid or invalidated), it will return -1
     * @return
     */
    public int age() {
        if(firstPageLoadTime == null)
            return -1;
        else {
            long now = new Date().getTime();
            long t = firstPageLoadTime.getTime();
            return (int)((now - t)/1000);
        }
    }
    
    public void invalidate() {
        // Drops only the age, so age() returns -1 while the items and counters remain.
        firstPageLoadTime = null;
    }
}
