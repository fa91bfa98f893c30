/*
 * Holds one process-wide call status integer, starting at 0, behind a static setter and getter.
 */
package com.velvetra.demo;

public class CallStatusUtil {
    private static int CALL_STATUS = 0;

    public static void setCallStatus(int callStatus){
        CALL_STATUS = callStatus;
    }

    public static int getCallStatus(){
        return CALL_STATUS;
    }

}
