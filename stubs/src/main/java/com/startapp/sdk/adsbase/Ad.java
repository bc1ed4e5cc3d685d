// Stand-in for the StartIO SDK's ad, as its listeners receive it.
package com.startapp.sdk.adsbase;

public class Ad {
    protected String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
