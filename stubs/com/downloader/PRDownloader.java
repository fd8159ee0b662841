// Stand-in for the downloader library's PRDownloader (the library is not served here): a small working
// replacement offering only the calls this project makes.
package com.downloader;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PRDownloader {
  private static final ExecutorService EXECUTOR =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "PRDownloader-standin");
            t.setDaemon(true);
            return t;
          });

  private PRDownloader() {}

  /**
   * No initialize call is needed here, unlike the library, which must be initialized with a
   * context before it downloads anything.
   */
  public static Request download(String url, String dirPath, String fileName) {
    return new Request(url, dirPath, fileName);
  }

  /** One download; build() stands for the library's request builder. */
  public static class Request {
    private final String url;
    private final String dirPath;
    private final String fileName;

    Request(String url, String dirPath, String fileName) {
      this.url = url;
      this.dirPath = dirPath;
      this.fileName = fileName;
    }

    public Request build() {
      return this;
    }

    /** Downloads on a worker thread; the listener is called on the main thread. */
    public void start(OnDownloadListener listener) {
      EXECUTOR.execute(
          () -> {
            Exception failure = null;
            try {
              fetch();
            } catch (Exception e) {
              failure = e;
            }
            Exception result = failure;
            new Handler(Looper.getMainLooper())
                .post(
                    () -> {
                      if (listener == null) {
                        return;
                      }
                      if (result == null) {
                        listener.onDownloadComplete();
                      } else {
                        listener.onError(new Error(result));
                      }
                    });
          });
    }

    private void fetch() throws IOException {
      File dir = new File(dirPath);
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("Cannot create directory " + dirPath);
      }
      File target = new File(dir, fileName);
      URLConnection connection = null;
      try {
        connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection) {
          int code = ((HttpURLConnection) connection).getResponseCode();
          if (code < 200 || code > 299) {
            throw new IOException("HTTP " + code + " for " + url);
          }
        }
        try (InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target)) {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
          }
        }
      } catch (IOException | RuntimeException e) {
        target.delete();
        throw e;
      } finally {
        if (connection instanceof HttpURLConnection) {
          ((HttpURLConnection) connection).disconnect();
        }
      }
    }
  }
}
