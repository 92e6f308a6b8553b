/*
 * Posts a form-encoded body to a URL and reads the whole response as text. The keys of params
 * become name=value pairs written as UTF-8, in the order the JSONObject iterates them;
 * {"a":"1","b":"2"} becomes a=1&b=2. The body is read line by line and joined without line breaks.
 * Any I/O or JSON failure yields null, including an error status that makes getInputStream throw.
 */
package app.Utils;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpServiceHandler {

    /**
     * Sends the params form-encoded with the given method and returns the response body, or null
     * when the call fails.
     */
    public String makeServiceCall(String url, String method, JSONObject params) {
        try {
            Uri.Builder form = new Uri.Builder();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                form.appendQueryParameter(key, params.getString(key));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Needed before getOutputStream can be used for the request body.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return body.toString();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
