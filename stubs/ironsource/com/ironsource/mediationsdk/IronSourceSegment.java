// Stand-in for the IronSource SDK: user segment, kept where tests can read it.
package com.ironsource.mediationsdk;

public class IronSourceSegment {
    public int age;
    public String gender;

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
