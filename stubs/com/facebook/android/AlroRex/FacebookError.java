// Stand-in for the Facebook SDK (sign-in and Graph, not rebuilt): an error that Facebook answered.
package com.facebook.android.AlroRex;

public class FacebookError extends RuntimeException {
    /**
     * Only a message here; the SDK's FacebookError can also carry an error type and code.
     */
    public FacebookError(String message) {
        super(message);
    }
}
