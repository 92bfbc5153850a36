// Stand-in for the Facebook SDK (sign-in and Graph, not rebuilt): a dialog that failed.
package com.facebook.android.AlroRex;

public class DialogError extends Throwable {
    /**
     * Only a message here; the SDK's DialogError also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
