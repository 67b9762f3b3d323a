/*
 * A started service that reports one app click to a remote web service and then stops itself.
 * onStartCommand passes the KEY1 and type extras to insertAppClick. When the device is connected,
 * that method runs an AppClickTask off the main thread, and the task's result handler calls
 * stopSelf.
 */
package com.brabetia.saladrecipes.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import unnamed.WebService;

public class MyService extends Service {

    Context context;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

      // The intent must carry KEY1, since a missing extra makes the equals call throw. An empty
      // value skips the report.
      if (!intent.getStringExtra("KEY1").equals("")) {
            insertAppClick(intent.getStringExtra("KEY1"),intent.getStringExtra("type"));
        }

        // With START_NOT_STICKY, the service is not restarted to redo the report if the process is
        // killed.
        return Service.START_NOT_STICKY;
    }

    public void insertAppClick(String appID,String type){


        context = getApplicationContext();
        if (WebService.isConnected(context)) {
            if (type.equals("Notification")){
                // The arguments are the method name followed by name/value pairs. type is sent as
                // Notification, or left empty for any other value.
                new AppClickTask().execute("InsertAppClick", "AppID","26","ClickedAppID", appID,"type","Notification");

            }else {
                new AppClickTask().execute("InsertAppClick", "AppID","26","ClickedAppID", appID,"type","");

            }

        }
    }

    public class AppClickTask extends AsyncTask<String, Void, Boolean> {
        boolean failed = false;
        String response = "";

        @Override
        protected Boolean doInBackground(String... args) {
            return postRequest(args);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        protected Boolean postRequest(String... postdata) {
            try {
                response = WebService.callAppService(postdata);

                // A response containing the error marker or equal to "NetworkException" counts as
                // failure. If the call throws, the result is also false.
                if (response.contains("[{'Error':'Error'}]")) {
                    failed = true;
                    return false;
                } else if (response.equals("NetworkException")) {
                    failed = true;
                    return false;
                } else {
                    failed = false;
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onResult(Boolean result) {
            // Stops the service whether the request succeeded or failed.
            stopSelf();
        }
    }
}
