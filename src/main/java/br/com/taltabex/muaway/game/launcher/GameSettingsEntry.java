package br.com.taltabex.muaway.game.launcher;

/**
 * One build's settings; ts is 1 when that build plays on the test server.
 */
public class GameSettingsEntry {

    private int build;
    private String platform;
    private int ts;


    public int getBuild() { return build; }

    public String getPlatform() { return platform; }

    public int getTs() { return ts; }

}
