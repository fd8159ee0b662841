// Stand-in for the downloader library's OnDownloadListener (the library is not served here); only the members this project calls.
package com.downloader;

public interface OnDownloadListener {
  void onDownloadComplete();

  void onError(Error error);
}
