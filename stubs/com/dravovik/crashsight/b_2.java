/* Stand-in for the crash reporter's file-name prefix (outside code): these cache files have none. */
package com.dravovik.crashsight;

public class b_2 {
    public static String b() {
        return "";
    }
}
