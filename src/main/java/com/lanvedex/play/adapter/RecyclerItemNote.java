/*
 * Holds one note: its title, a time in milliseconds that RecyclerAdapterNotes formats and plays
 * from, and a zero-based list index. Both numbers are boxed and may be null.
 */
package com.lanvedex.play.adapter;

public class RecyclerItemNote {
    public String title;
    public Long position;
    public Integer listposition;

    public RecyclerItemNote(String title, Long position, Integer listposition) {
        this.position = position;
        this.title = title;
        this.listposition = listposition;
    }

    public Integer getListposition() {
        return listposition;
    }

    public Long getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
