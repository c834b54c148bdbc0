/*
 * Holds a list of GameSettingsEntry items in the version field, which is null until setVersion is
 * called.
 */
package br.com.taltabex.muaway.game.launcher;

import java.util.ArrayList;

public class GameSettings {

    private ArrayList<GameSettingsEntry> version;




    public ArrayList<GameSettingsEntry> getVersion() { return version; }

    public void setVersion(ArrayList<GameSettingsEntry> version) { this.version = version; }

}
