/*
 * Checks the pinned server list against a local status server whose address is given through the
 * wifi.pinned.address property before the list is built. The built-in entry must sit at row 0, and
 * must survive delete, replace, move and re-add calls. It must also be left out of what is saved,
 * and still answer a real ping with the server's message and player count.
 */
package com.lannevex.wifiVisuals.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import host.ExampleHost;
import host.StatusServer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_12239;
import net.minecraft.class_642;
import net.minecraft.class_644;
import org.junit.jupiter.api.Test;

/** The list MultiplayerPinnedMixin puts into the multiplayer screen; the checks its handlers and the persistence mixin make. */
class PinnedServerTest {
    @Test
    void theBuiltInServerSitsOnTopAndIsNeitherMovedRemovedNorSaved() throws Exception {
        ExampleHost host = TestGame.start();
        try (StatusServer server = StatusServer.start(0, "The pinned one", 7, 50, null)) {
            // Set before the list is created, so its built-in entry points at this server.
            System.setProperty("wifi.pinned.address", "127.0.0.1:" + server.port());
            PinnedServerList list = new PinnedServerList(host.client);
            class_642 mine = new class_642("Mine", "127.0.0.1", class_642.class_8678.field_45611);
            // The added server lands at row 1 because row 0 stays the pinned one.
            list.method_2988(mine, false);
            class_642 pinned = list.method_2982(0);
            assertTrue(list.isPinned(pinned) && PinnedServerList.isBuiltIn(pinned) && !PinnedServerList.isBuiltIn(mine));
            assertSame(mine, list.method_2982(1));

            list.method_2983(pinned); // delete
            list.method_2980(0, mine); // replace row 0
            list.method_2985(1, 0); // move
            list.method_2988(pinned, false); // add again
            // Two rows after the four calls: the pinned entry is neither lost nor duplicated, and
            // mine is not added twice.
            assertEquals(2, list.method_2984());
            assertSame(pinned, list.method_2982(0));
            list.method_2987();
            // saved holds only the user's server; the pinned entry never reaches it.
            assertEquals(List.of(mine), list.saved);

            // The multiplayer screen pings each row; the built-in one answers from this machine.
            CountDownLatch pong = new CountDownLatch(1);
            // The latch counts down in the second callback, which here marks the end of the ping.
            new class_644().method_3003(pinned, () -> {}, pong::countDown, class_12239.method_75867(false));
            // Five seconds bound the wait for the answer.
            assertTrue(pong.await(5, TimeUnit.SECONDS));
            assertEquals("The pinned one", pinned.field_3757.getString());
            assertEquals("7/50", pinned.field_3753.getString());
        }
    }
}
