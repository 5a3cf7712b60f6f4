package com.bellevex.production.livooks.model;

/**
 * A book as stored under Users/{email}/{status}/{title}. Firestore documents are turned into it
 * field by field, so it keeps a no-argument constructor.
 */
public class BookFirebaseModel {

    private String title;
    private String author;
    private String image;

    public BookFirebaseModel() {
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getImage() {
        return image;
    }
}
