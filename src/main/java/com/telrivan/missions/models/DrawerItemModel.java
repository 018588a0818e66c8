/*
 * Holds one drawer entry, built either from a url and name or from a title and a drawable
 * resource, along with an id and a visibility value; visibility is the only field that can change
 * after construction.
 */
package com.telrivan.missions.models;

public class DrawerItemModel {

    private String url;

    private String name;

    private String title;

    private int drawable;

    private int id;

    /**
     * The only mutable field, changed through setVisibility; the class itself puts no limits on
     * its values.
     */
    private int visibility;

    /**
     * Leaves title null and drawable 0, so entries built this way should be read through getUrl
     * and getName.
     */
    public DrawerItemModel(String url, String name, int id, int visibility) {
        this.url = url;
        this.name = name;
        this.id = id;
        this.visibility = visibility;
    }

    /**
     * Leaves url and name null; the overload is chosen by whether the second argument is a String
     * or an int.
     */
    public DrawerItemModel(String title, int drawable, int id, int visibility) {
        this.title = title;
        this.drawable = drawable;
        this.id = id;
        this.visibility = visibility;
    }

    public String getTitle() {
        return title;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
