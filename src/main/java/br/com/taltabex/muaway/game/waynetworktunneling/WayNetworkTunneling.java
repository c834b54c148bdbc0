/*
 * Java front for route work done in native code: StartCalculateRoute and CheckIsRouteReady forward
 * to private native methods, while GetRouteList is itself native and public and returns the routes
 * as WebSocketRouteEntry objects.
 */
package br.com.taltabex.muaway.game.waynetworktunneling;

import android.content.Context;

public class WayNetworkTunneling{

    private final String TAG = "WayNetworkTunneling";
    private Context context;

    public WayNetworkTunneling(Context c){
        this.context = c;
    }

    //Native methods | implemented in C/C++
    private native void StartCalculateBestRoutes();
    private native boolean IsRoutesReady();
    public native WebSocketRouteEntry[] GetRouteList();



    //################ WAY NETWORK TUNNELING - JAVA interface #########################
    public void StartCalculateRoute(){ StartCalculateBestRoutes(); }
    public boolean CheckIsRouteReady() { return IsRoutesReady(); }
}
