/*
 * One route result: a name, a service id and a time.
 */
package br.com.taltabex.muaway.game.waynetworktunneling;

public class WebSocketRouteEntry {

    public String Name;
    public int ServiceId;
    public int Time;

}
