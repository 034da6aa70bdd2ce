/* Stand-in for Adjust's SDK (see README): only what the SDK calls. */
package com.adjust.sdk;

import java.util.UUID;

/** Adjust's servers hand out the id; here it is made once per process. */
public class Adjust {
    private static final String ADID = UUID.randomUUID().toString().replace("-", "");

    /**
     * Never null here, unlike Adjust's SDK, which gives null until its servers have sent the id.
     */
    public static String getAdid() {
        return ADID;
    }
}
