// Stand-in for the constants of the RichAuth carrier one-tap login SDK (com.rich.oauth), which no
// registry serves.
package com.rich.oauth.util;

public final class AuthConstants {
    /** The login button shakes the agreement row while the agreement is not accepted. */
    public static final String AUTHUNCHECKWAY_SHAKE = "shake";

    private AuthConstants() {
    }
}
