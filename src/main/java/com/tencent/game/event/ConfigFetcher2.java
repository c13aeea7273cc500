/*
 * Runs one HTTP GET on its own thread against a URL held in a static field. The static initializer
 * sets that URL, and setUrl replaces it for every fetch started later. When the server answers 200
 * with a positive Content-Length, the body is read fully into a buffer of that size and decoded as
 * UTF-8. Any failure is printed, and the stream and the connection are then closed.
 */
package com.tencent.game.event;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ConfigFetcher2 extends Thread
{
    private static String url;

    static
    {
        url = "http://game-config.example/?cmd=102";
    }

    ConfigFetcher2()
    {
    }

    public static void setUrl(String url)
    {
        ConfigFetcher2.url = url;
    }

    @Override
    public void run()
    {
        fetchConfig();
    }

    private static void fetchConfig()
    {
        HttpURLConnection connection = null;
        InputStream input = null;

        try
        {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("GET");
            // Asking for the identity encoding keeps Content-Length equal to the number of bytes
            // read into the buffer below.
            connection.setRequestProperty("Accept-Encoding" , "identity");

            int responseCode = connection.getResponseCode();
            if(responseCode == 200)
            {
                input = connection.getInputStream();
                int length = connection.getContentLength();
                // An unknown length (-1) or an empty body skips the read entirely.
                if(length > 0)
                {
                    byte[] buffer = new byte[length];
                    // readFully blocks until the buffer is full; a body shorter than the header
                    // claims throws, and the catch below reports it.
                    new DataInputStream(input).readFully(buffer);
                    String data = new String(buffer , "UTF-8");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(input != null) input.close();
                if(connection != null) connection.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
