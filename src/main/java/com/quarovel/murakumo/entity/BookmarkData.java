/*
 * Plain holder for one bookmark's id, title and URL, as stored and read by BookmarkDataManager.
 */
package com.quarovel.murakumo.entity;

public class BookmarkData {
    public String id;
    public String title;
    public String url;
}
