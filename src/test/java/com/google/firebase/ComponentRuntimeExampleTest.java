/*
 * Builds a component runtime from a Context, two library-version components and the user-agent and
 * heartbeat implementations, then checks what the resolved services report. The user agent joins
 * name/version pairs with spaces: one pair is taken as given and one is computed from the Context.
 * Registrations made later in the global registrar show up on the next call. The heartbeat checks
 * show that each code depends on which SDKs were already reported to the same HeartbeatInfo.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.HeartbeatInfo;
import com.google.firebase.heartbeatinfo.HeartbeatInfoImpl;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponents;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.firebase.platforminfo.UserAgentPublisherImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The README's example: the library part as firebase-components' ComponentRuntime joins it. */
@RunWith(RobolectricTestRunner.class)
public class ComponentRuntimeExampleTest {

    @Test
    public void userAgentAndHeartbeatCodes() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor runs any work inline on the test thread; the empty list
        // means no registrars add components.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class),
                LibraryVersionComponents.create("name", "version"),
                LibraryVersionComponents.create("name2", (Context c) -> c.getPackageName()),
                UserAgentPublisherImpl.component(),
                HeartbeatInfoImpl.component());

        UserAgentPublisher publisher = runtime.get(UserAgentPublisher.class);
        // Compared as sets, since the order of the two component entries is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("name/version", "name2/com.prisafen.lightlogic")),
                new HashSet<>(Arrays.asList(publisher.getUserAgent().split(" "))));
        // Registered after the publisher was built; the next getUserAgent still includes it,
        // placed after the two component entries.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("late", "1.0");
        List<String> entries = Arrays.asList(publisher.getUserAgent().split(" "));
        assertEquals(3, entries.size());
        assertEquals("late/1.0", entries.get(2));

        HeartbeatInfo heartbeat = runtime.get(HeartbeatInfo.class);
        // The first call for an SDK reports both its own and the global heartbeat. Repeating it
        // right away reports none, and another SDK then reports only its own.
        assertEquals(HeartbeatInfo.HeartbeatCode.COMBINED, heartbeat.getHeartbeatCode("sdk"));
        assertEquals(HeartbeatInfo.HeartbeatCode.NONE, heartbeat.getHeartbeatCode("sdk"));
        assertEquals(HeartbeatInfo.HeartbeatCode.SDK, heartbeat.getHeartbeatCode("other-sdk"));
    }
}
