package com.raldanor.doe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import aqms.AirQualityServiceStub;

/**
 * Starts the service stand-in on a free loopback port and points Communication at it.
 */
abstract class ServedAppTest {

    AirQualityServiceStub service;

    @Before
    public void startService() throws IOException {
        service = new AirQualityServiceStub(Paths.get("stubs/aqms"));
        Communication.baseUrl = "http://127.0.0.1:" + service.start(0) + "/Service/";
        Communication.Token = "";
        Communication.TokenExpiration = null;
        Communication.IsGettingToken = false;
        TabHomeFragment.selectedPositionRegions = -1;
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Runs the main looper, where the HTTP client hands its answers, until done holds.
     */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the service has answered count requests for path and the app has handled them.
     */
    void idleUntilServed(String path, int count) {
        idleUntil(() -> service.requests(path) >= count);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end)
            idleUntil(() -> true);
    }
}
