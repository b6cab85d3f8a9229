/*
 * Immutable holder for one action-sheet entry: label text (read through getName), an integer id
 * and a text color, all set once in the constructor.
 */
package com.wellebex.miniapp.bean;

public class ActionSheetItem {
    private String text;
    private int id;
    private int textColor;

    public String getName() {
        return text;
    }

    public int getId() {
        return id;
    }

    public int getTextColor(){
        return textColor;
    }

    public ActionSheetItem(String text, int id, int textColor){
        this.text = text;
        this.id = id;
        this.textColor = textColor;
    }
}
