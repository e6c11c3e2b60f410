// Stand-in for the myTarget SDK: its version.
package com.my.target.common;

public class MyTargetVersion {
    public static final String VERSION = "5.13.0";
}
