// Stand-in for the Chartboost SDK's errors, as the delegate receives them on a failed load.
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
    }
}
