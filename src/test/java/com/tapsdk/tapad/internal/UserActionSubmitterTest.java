/*
 * Checks UserActionSubmitter.submitActions against the backend: valid actions succeed, a rejected
 * action returns the backend's code and message, and a missing context, empty input or null
 * actions fail. The shared callback records success or the error, and submit waits for either.
 * Each test decides whether to start the SDK, so one case can submit before any context exists.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.RuntimeTestSupport;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.stubs.BackendStandIn;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActionSubmitterTest {

    private BackendStandIn backend;
    /**
     * Set by the callback, possibly from another thread, and read by await's condition.
     */
    private final AtomicBoolean success = new AtomicBoolean();
    private final AtomicReference<AdException> error = new AtomicReference<>();
    private final Callback callback = new Callback() {
        @Override
        public void onSuccess() {
            success.set(true);
        }

        @Override
        public void onError(AdException e) {
            error.set(e);
        }
    };

    @Before
    public void setUp() throws IOException {
        RuntimeTestSupport.freshProcess();
        // The backend starts for every test, but SDK init is left to each test.
        backend = BackendStandIn.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void startSdk() {
        TapAdSdk.init(RuntimeEnvironment.getApplication(), new TapAdConfig.Builder().withMediaId(1001L).build());
    }

    private void submit(UserAction... actions) {
        UserActionSubmitter.submitActions(actions, callback);
        // Returns once the submission has succeeded or failed.
        RuntimeTestSupport.await("the submission's outcome", () -> success.get() || error.get() != null);
    }

    @Test
    public void twoActionsReachTheBackend() {
        startSdk();
        long now = System.currentTimeMillis();
        submit(new UserAction(1, now, 0L, 0), new UserAction(2, now, 600L, 1));
        assertNull(error.get());
        assertEquals(true, success.get());
    }

    @Test
    public void rejectedActionGivesTheBackendsCodeAndMessage() {
        startSdk();
        // The second action, at index 1, has type 9. The backend rejects it with its
        // invalid-action code and names that index and type.
        submit(new UserAction(1, System.currentTimeMillis(), 0L, 0), new UserAction(9, System.currentTimeMillis(), 0L, 0));
        assertEquals(BackendStandIn.CODE_INVALID_ACTION, error.get().mCode);
        assertEquals("invalid user action 1: type 9", error.get().mMessage);
    }

    @Test
    public void missingContextOrActionsAreAnInvalidRequest() {
        // Before startSdk there is no application context, so the request is invalid.
        submit(new UserAction(1, 1L, 0L, 0));
        assertEquals("invalid user action request", error.get().mMessage);
        startSdk();
        // The error is cleared between cases because await stops as soon as an error is present.
        error.set(null);
        // An empty array and a null array are both invalid requests.
        submit();
        assertEquals("invalid user action request", error.get().mMessage);
        error.set(null);
        submit((UserAction[]) null);
        assertEquals("invalid user action request", error.get().mMessage);
    }

    @Test
    public void onlyNullActionsFailTheSubmission() {
        startSdk();
        // An array holding only nulls passes the request check, then fails the submission with
        // ErrorCodes.DEFAULT.
        submit(null, null);
        assertEquals("user action submission failed", error.get().mMessage);
        assertEquals(ErrorCodes.DEFAULT, error.get().mCode);
    }
}
