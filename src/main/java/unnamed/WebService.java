package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the recipe web service. The first argument of a call is the service method and the rest
 * are key/value pairs, posted as a form to BASE/ItemService/METHOD or BASE/AppService/METHOD.
 * BASE is the system property "webservice.url", by default this machine. A call answers the
 * response body, or "NetworkException" when the service can't be reached.
 */
public class WebService {

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network at all gives false, as does one that is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String callItemService(String... param) {
        return call("ItemService", param);
    }

    public static String callAppService(String... param) {
        return call("AppService", param);
    }

    /**
     * param needs at least the method name; an empty param throws ArrayIndexOutOfBoundsException,
     * which the catch does not take.
     */
    private static String call(String service, String... param) {
        try {
            StringBuilder form = new StringBuilder();
            // Pairs start at index 1, and an odd trailing key with no value is dropped. For
            // example, ("getAPPList", "AppID", "26") posts "AppID=26" to
            // BASE/AppService/getAPPList.
            for (int i = 1; i + 1 < param.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param[i], "UTF-8")).append('=').append(URLEncoder.encode(param[i + 1], "UTF-8"));
            }

            // The property is read on every call, so setting it before a call changes the target.
            URL url = new URL(System.getProperty("webservice.url", "http://localhost:8080") + "/" + service + "/" + param[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // HttpURLConnection throws IOException here for an error status, so such answers also
            // become "NetworkException".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            // This covers connect and read timeouts of 15 seconds each, as well as refused
            // connections.
            return "NetworkException";
        }
    }
}
