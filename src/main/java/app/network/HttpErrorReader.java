/*
 * Wraps an HTTP connection to turn a failed response into a readable message and to disconnect it
 * when closed. readErrorMessage checks the response code first, then builds a line with the URL
 * and code and appends the error body when the connection supplies one.
 */
package app.network;

import app.logging.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public final class HttpErrorReader implements Closeable {
  public final HttpURLConnection connection;

  public HttpErrorReader(HttpURLConnection connection) {
    this.connection = connection;
  }

  /**
   * Returns null for a 2xx response, otherwise a message with the URL, the response code and the error body.
   */
  public String readErrorMessage() {
    boolean isSuccess;
    try {
      // Any code from 200 to 299 counts as success; an exception while reading the code counts as
      // failure.
      isSuccess = connection.getResponseCode() / 100 == 2;
    } catch (IOException e) {
      isSuccess = false;
    }

    if (isSuccess) {
      // Success request.
      return null;
    }

    try {
      StringBuilder errorMessage =
        new StringBuilder(
          "Unable to fetch "
              + connection.getURL()
              + ". Failed with "
              + connection.getResponseCode()
              + "\n");
      InputStream errorStream = connection.getErrorStream();
      // With no error body, only the URL and code line is returned.
      if (errorStream == null) {
        return errorMessage.toString();
      }
      BufferedReader reader =
        new BufferedReader(
          new InputStreamReader(errorStream));
      StringBuilder builder = new StringBuilder();
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          builder.append(line).append('\n');
        }
      } finally {
        // Failures while closing are ignored.
        try {
          reader.close();
        } catch (Exception ignored) {
        }
      }
      return errorMessage.append(builder.toString()).toString();
    } catch (IOException e) {
      Logger.error("get error failed ", e);
      return e.getMessage();
    }
  }

  @Override
  public void close() {
    connection.disconnect();
  }
}
