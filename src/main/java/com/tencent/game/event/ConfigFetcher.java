/*
 * Runs one HTTP GET on its own thread to fetch a server entry of the form index#address, then
 * installs it into CGame's server table and applies it. The static url is read when run starts, so
 * setUrl must come before start to take effect. Network and parsing errors are printed and
 * otherwise ignored.
 */
package com.tencent.game.event;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ConfigFetcher extends Thread
{
  private static String url = "http://config.example/?cmd=102";

  public static void setUrl(String newUrl) {
    url = newUrl;
  }

  @Override
  public void run()
  {
    fetch();
  }

  // response format: <server index>#<address>
  private static void parseConfig(byte[] data)
  {
    try {
      String body = "";
      if (data.length > 0) {
        body = new String(data, "UTF-8");
      }
      if (!CGame.isEmpty(body)) {
        // A body without '#' makes substring throw, and the catch below prints it.
        int separator = body.indexOf("#");
        CGame.serverIndex = Integer.parseInt(body.substring(0, separator));
        // Only indices 0 to 2 are applied; a body of 1#abc stores abc as address 1.
        if ((CGame.serverIndex < 0) || (CGame.serverIndex > 2)) return;
        CGame.serverAddresses[CGame.serverIndex] = body.substring(separator + 1, body.length());
        if (CGame.connectionMode == 1) {
          CGame.setServerUrl("socket://" + CGame.serverAddresses[CGame.serverIndex]);
        }
        CGame.applyServerConfig();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void fetch()
  {
    InputStream in = null;
    HttpURLConnection conn = null;
    try
    {
      URL u = new URL(url);
      conn = (HttpURLConnection)u.openConnection();
      conn.setRequestMethod("GET");
      // Identity encoding keeps Content-Length equal to the number of body bytes read below.
      conn.setRequestProperty("Accept-Encoding", "identity");

      if (conn.getResponseCode() == 200) {
        in = conn.getInputStream();
        int len = conn.getContentLength();
        // Responses without a positive Content-Length, such as -1 for an unknown length, are
        // skipped; readFully throws EOFException if fewer bytes arrive.
        if (len > 0) {
          byte[] data = new byte[len];
          new DataInputStream(in).readFully(data);
          parseConfig(data);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) in.close();
        if (conn != null) conn.disconnect();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
