// Stand-in for the IronSource SDK: log tags.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag { API }
}
