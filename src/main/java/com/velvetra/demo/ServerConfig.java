package com.velvetra.demo;

public class ServerConfig {

    private static String SINGLE_SERVER = "";
    public static String STUN_SERVER = "";
    public static String TURN_SERVER = "";
    public static String TURN_USERNAME = "";
    public static String TURN_PASSWORD = "";

    public static void initServer(String netconfig,String netturn,String turnuser){
        SINGLE_SERVER = netconfig;
        STUN_SERVER = netturn;
        // turnuser must be "server,username,password". Any other number of comma-separated parts
        // leaves all three TURN fields unchanged.
        String[] temp = turnuser.split(",");
        if (temp.length == 3){
            TURN_SERVER = temp[0];
            TURN_USERNAME = temp[1];
            TURN_PASSWORD = temp[2];
        }
    }


    /**
     * Plain concatenation, so the base must end with its own separator: "x/" gives "x/call", and
     * an unset base gives just "call".
     */
    public static String getCallUrl() {
        return SINGLE_SERVER + "call";
    }

    public  static String getGroupCallUrl(){
        return SINGLE_SERVER + "groupcall";
    }

    public static boolean isEmpty(String path) {
        if (path == null) return true;
        if (path.length() == 0 ) return true;
        return false;
    }

}
