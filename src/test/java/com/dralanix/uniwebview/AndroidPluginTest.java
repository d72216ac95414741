/*
 * Checks under Robolectric that setting up the activity binds exactly one service connection, and
 * that destroying the activity unbinds that same connection.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    @Test
    public void activityBindsTheStoreWhenCreatedAndUnbindsItWhenDestroyed() throws Exception {
        PluginHost host = new PluginHost();
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        // PluginHost has already run the activity through setup, so the bind made in onCreate is
        // recorded.
        assertEquals(1, bound.size());
        ServiceConnection connection = bound.get(0);
        host.controller.destroy();
        assertEquals(List.of(connection), shadowOf(host.app).getUnboundServiceConnections());
        // Stops the receipt server that PluginHost started, which frees its port.
        host.receiptServer.stop();
    }
}
