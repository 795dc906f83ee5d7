/*
 * Holds one action row as four text values and an id, with getters for the texts and no setters,
 * so an object keeps the values it was built with. The four-argument constructor leaves id at 0.
 * The five-argument one delegates to it first and then sets id, so both paths assign the texts the
 * same way.
 */
package com.lorrarix.smartvoiceassistant.model;

/**
 * Object action class: a row of the legacy action_table (_id, command, commands, what, whats)
 */

public class ObjectAction {

    private int id;
    private String command;
    private String commandS;
    private String what;
    private String whatS;

    public ObjectAction(int id, String command, String commandS, String what, String whatS){
        this(command, commandS, what, whatS);
        this.id = id;
    }

    public ObjectAction(String command, String commandS, String what, String whatS){
        this.command = command;
        this.commandS = commandS;
        this.what = what;
        this.whatS = whatS;
    }

    public String getCommand() {
        return this.command;
    }

    public String getCommandS() {
        return this.commandS;
    }

    public String getWhat() {
        return this.what;
    }

    public String getWhatS() {
        return this.whatS;
    }

}
