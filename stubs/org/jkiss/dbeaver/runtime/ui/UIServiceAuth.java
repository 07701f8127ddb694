// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.dbeaver.runtime.ui;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

public interface UIServiceAuth {
    /** Shows the device code that the user enters at the verification page. */
    void showCodePopup(URI verificationUri, String userCode, CompletableFuture<Void> future);

    /** Opens the sign-in page in the user's browser. */
    void showSignInPage(URI signInUri);
}
