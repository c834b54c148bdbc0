/*
 * Holds a maintenance flag and four message strings with pt, en, vi and zh suffixes; it has only
 * getters, so this class never sets them itself.
 */
package br.com.taltabex.muaway.game.launcher;

public class Maintenance {

    private boolean is_maintenance;
    private String msg_pt;
    private String msg_en;
    private String msg_vi;
    private String msg_zh;


    public boolean isIs_maintenance() {
        return is_maintenance;
    }

    public String getMsg_pt() {
        return msg_pt;
    }

    public String getMsg_en() {
        return msg_en;
    }

    public String getMsg_vi() {
        return msg_vi;
    }

    public String getMsg_zh() {
        return msg_zh;
    }

}
