/*
 * Hands out the shared DebugLog instance, setting its tag to securidapp on every call.
 */
package com.rsa.securidlib.android.util;

import com.rsa.securidlib.ctf.DebugLog;

public class SecurIdContext {

    public static DebugLog getContext() {
        DebugLog.setTag("securidapp");
        return DebugLog.getInstance();
    }
}
