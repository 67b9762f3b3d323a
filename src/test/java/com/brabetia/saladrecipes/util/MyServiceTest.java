/*
 * Runs MyService's click report against the local service with no ClickedAppID, and expects
 * postRequest to return false and mark the task as failed.
 */
package com.brabetia.saladrecipes.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.WebServiceStub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The click report's error path: the service answers a report without ClickedAppID with the error marker. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void reportAnsweredWithTheErrorMarkerFails() throws Exception {
        WebServiceStub service = new WebServiceStub();
        // AppRun is package-private in the parent package, so the URL property is set here
        // directly.
        System.setProperty("webservice.url", service.url());
        try {
            // AppClickTask is an inner class, so it is built on a created MyService instance.
            MyService.AppClickTask task = Robolectric.buildService(MyService.class).create().get().new AppClickTask();
            assertFalse(task.postRequest("InsertAppClick", "AppID", "26", "type", ""));
            assertTrue(task.failed);
        } finally {
            service.stop();
        }
    }
}
