/*
 * Checks how WebServiceHelper reports a failed status call through onResult, as a logout flag and
 * a retry flag. statusFailure blocks until either callback fires. onComplete leaves an empty
 * array, which would fail the two-element comparisons, so each case here must end in onResult.
 */
package com.prisafen.lightlogic.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;

import org.junit.Test;

import java.util.List;

public class WebServiceHelperTest extends ServiceTestBase {

    /** The logout and retry flags that a failed status call reports for the site. */
    private static boolean[] statusFailure(int siteId) {
        Site site = new Site();
        site.recordId = siteId;
        boolean[][] result = {null};
        WebServiceHelper.getInstance().fetchStatus(site, new WebServiceHelper.CompletionCallback() {
            @Override
            public void onComplete() {
                result[0] = new boolean[0];
            }

            @Override
            public void onResult(boolean logout, boolean retry) {
                result[0] = new boolean[] {logout, retry};
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void errorsMapToLogoutOrRetry() {
        List<?>[] accounts = {null};
        WebServiceHelper.getInstance().login(DEMO_USER, "demo123", new WebServiceHelper.AccountsCallback() {
            @Override
            public void onAccounts(List<Project> list) {
                accounts[0] = list;
            }

            @Override
            public void onResult(boolean logout, boolean retry) {
            }
        });
        // Signing in first stores a token. The unknown site 999 then fails with neither flag set,
        // and the token stays.
        waitFor(() -> accounts[0] != null);

        assertArrayEquals(new boolean[] {false, false}, statusFailure(999));
        assertNotNull(AppPrefs.getToken());

        ApiManager.setAuthToken("id=7&token=expired");
        // A token the server rejects gives logout without retry and clears the stored token.
        assertArrayEquals(new boolean[] {true, false}, statusFailure(10));
        assertNull(AppPrefs.getToken());

        // With the service stopped, the call cannot connect and must ask for a retry without a
        // logout.
        service.stop();
        assertArrayEquals(new boolean[] {false, true}, statusFailure(10));
    }
}
