package com.bellevex.production.livooks.model;

import java.util.ArrayList;

/**
 * A book as stored under Users/{email}/{status}/{title}. Firestore documents are turned into it
 * field by field, so it keeps a no-argument constructor.
 */
public class BookFirebaseModel {

    private String title;
    private String author;
    private String image;
    private String startDate;
    private String endDate;
    private Float ratingBook;
    private ArrayList<String> quotes;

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

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Float getRatingBook() {
        return ratingBook;
    }

    public ArrayList<String> getQuotes() {
        return quotes;
    }
}
