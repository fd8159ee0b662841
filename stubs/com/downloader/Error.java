// Stand-in for the downloader library's Error (the library is not served here); only the members this project calls.
// Note: inside this package the name Error shadows java.lang.Error.
package com.downloader;

/** What went wrong with a download. */
public class Error {
  private final Exception cause;

  public Error(Exception cause) {
    this.cause = cause;
  }

  @Override
  public String toString() {
    return "Error{" + (cause == null ? "unknown" : cause.getMessage()) + "}";
  }
}
