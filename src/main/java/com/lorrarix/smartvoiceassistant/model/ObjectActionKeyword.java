/*
 * Immutable pairing of a spoken command with a display title, tagged FREE or PRO; the two-argument
 * constructor defaults the tag to FREE.
 */
package com.lorrarix.smartvoiceassistant.model;

/**
 * Object class containing a keyword/command of an Action.
 */
public class ObjectActionKeyword {

    public enum Type{
        FREE,
        PRO;
    }

    private String command;
    private String title;
    private Type type;

    public ObjectActionKeyword(String command, String title){
        this.command = command;
        this.title = title;
        this.type = Type.FREE;
    }

    /**
     * Stores the type as given, so passing null leaves getType returning null.
     */
    public ObjectActionKeyword(String command, String title, Type type){
        this.command = command;
        this.title = title;
        this.type = type;
    }

    public String getCommand() {
        return command;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }
}
