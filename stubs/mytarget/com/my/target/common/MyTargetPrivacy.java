// Stand-in for the myTarget SDK: privacy flags, kept for tests to read (null until set).
package com.my.target.common;

public class MyTargetPrivacy {
    public static Boolean ccpaUserConsent, userConsent, userAgeRestricted;

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setUserAgeRestricted(boolean restricted) {
        userAgeRestricted = restricted;
    }
}
