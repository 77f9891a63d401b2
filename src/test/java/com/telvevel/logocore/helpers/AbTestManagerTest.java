/*
 * Checks A/B test assignment at app start. Before the class runs, StandInServer is started with
 * one running test, "reveal-price", whose variant "a" has weight 0 and variant "b" has weight 1.
 * The test launches MainActivity and waits until a variant is stored. It then checks the stored
 * variant and test id, and that variant b's reveal_cost override has reached Config.
 */
package com.telvevel.logocore.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.views.MainActivity;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A/B test from the settings: a variant is assigned at start, kept, and its overrides applied to Config. */
@RunWith(RobolectricTestRunner.class)
public class AbTestManagerTest {

    /**
     * Shared by both class hooks, so the server started in startServer is the same one that
     * stopServer stops.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One running test whose only weighted variant, "b", makes a reveal cost 5 hints (default 3).
        server = StandInServer.start("AbTestManagerTest", ",\"ab_test_enabled\":true,\"ab_test_id\":\"reveal-price\","
                + "\"ab_test_end_time\":2000000000,\"ab_test_ratios\":{\"a\":0,\"b\":1},"
                + "\"ab_test_variants\":{\"a\":{\"reveal_cost\":3},\"b\":{\"reveal_cost\":5}}");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    @Test
    public void startAssignsTheWeightedVariantStoresItAndAppliesItsOverrides() {
        MainActivity main = StandInServer.launch();
        SharedPreferences abTest = main.getSharedPreferences("ab_test", Context.MODE_PRIVATE);
        // The variant can be stored after launch returns, so the test waits for the key in the
        // "ab_test" preferences before reading it.
        StandInServer.waitFor(() -> abTest.contains("ab_test_variant"));
        assertEquals("b", abTest.getString("ab_test_variant", ""));
        assertEquals("reveal-price", abTest.getString("ab_test_id", ""));
        // The value 5 comes only from variant b's override; without the override the cost would be
        // the default of 3.
        assertEquals(5, Config.reveal_cost);
    }
}
