package com.brabetia.saladrecipes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WebServiceStub;

/**
 * Starts the app in Robolectric with the web service stand-in and prints the recipes the list
 * shows: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServiceStub service = AppRun.startService();
        // The finally block stops the service even when the list never shows and waitFor times
        // out.
        try {
            for (String name : AppRun.shownNames(AppRun.launch().get())) {
                System.out.println("Recipe: " + name);
            }
        } finally {
            service.stop();
        }
    }
}
