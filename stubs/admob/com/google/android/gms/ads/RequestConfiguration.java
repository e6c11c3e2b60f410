// Stand-in for the Google Mobile Ads SDK.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
    private final int childDirected, underAge;
    private final List<String> testDeviceIds;

    RequestConfiguration(Builder b) {
        childDirected = b.childDirected;
        underAge = b.underAge;
        testDeviceIds = b.testDeviceIds;
    }

    public int getTagForChildDirectedTreatment() {
        return childDirected;
    }

    public int getTagForUnderAgeOfConsent() {
        return underAge;
    }

    public List<String> getTestDeviceIds() {
        return testDeviceIds;
    }

    /**
     * Only the child-directed tag, the under-age tag and the test device ids carry over, since
     * this stub has no maximum ad content rating, which the SDK's configuration holds.
     */
    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(childDirected)
                .setTagForUnderAgeOfConsent(underAge).setTestDeviceIds(testDeviceIds);
    }

    public static class Builder {
        int childDirected = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        int underAge = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
        List<String> testDeviceIds = new ArrayList<>();

        public Builder setTagForChildDirectedTreatment(int tag) {
            childDirected = tag;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            underAge = tag;
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = new ArrayList<>(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
