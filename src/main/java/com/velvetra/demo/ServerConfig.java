/*
 * Keeps the call server base URL and the STUN and TURN settings in static fields filled by
 * initServer, and builds the call and group-call URLs by appending a fixed path to that base.
 */
package com.velvetra.demo;

public class ServerConfig {

    private static String SINGLE_SERVER = "";
    public static String STUN_SERVER = "";
    public static String TURN_SERVER = "";
    public static String TURN_USERNAME = "";
    public static String TURN_PASSWORD = "";

    public static void initServer(String serverUrl,String stunServer,String turnConfig){
        SINGLE_SERVER = serverUrl;
        STUN_SERVER = stunServer;
        // turnConfig must be "server,username,password". Any other number of comma-separated parts
        // leaves all three TURN fields unchanged.
        String[] turnParts = turnConfig.split(",");
        if (turnParts.length == 3){
            TURN_SERVER = turnParts[0];
            TURN_USERNAME = turnParts[1];
            TURN_PASSWORD = turnParts[2];
        }
    }


    public static String getCallUrl() {
        // Plain concatenation, so the base must end with its own separator: base "x/" yields
        // "x/call". Before initServer this returns just "call".
        return SINGLE_SERVER + "call";
    }

    public  static String getGroupCallUrl(){
        return SINGLE_SERVER + "groupcall";
    }

    /**
     * Only null or zero length counts as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String path) {
        if (path == null) return true;
        if (path.length() == 0 ) return true;
        return false;
    }

}
