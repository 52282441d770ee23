/*
 * Runs one GET off the main thread as a fire-and-forget AsyncTask. The caller passes the full URL
 * as the first execute argument and gets nothing back.
 */
package com.pridetix.template;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the address it is given (the maker's server, carrying mc and version) a GET in the
 * background and reads the reply, which nothing uses. Any failure is ignored.
 */
public class ConfigFetchTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {

        try {

            // Only the first argument is read. An empty argument list throws here and falls to the
            // catch, so no request is sent.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("GET");

            // getInputStream sends the request and waits for the status. The loop then drains the
            // body in 4096-byte reads until read returns -1.
            InputStream stream = connection.getInputStream();
            byte[] buffer = new byte[4096];
            while (stream.read(buffer) != -1) ;
            stream.close();

            connection.disconnect();

        }catch (Exception exception){

        }

        return null;
    }
}
