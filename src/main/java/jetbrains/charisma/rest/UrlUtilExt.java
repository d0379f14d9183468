package jetbrains.charisma.rest;

import java.net.URI;

import webr.framework.url.UrlUtil;

/**
 * REST URLs as links and redirect targets.
 */
public class UrlUtilExt {
  public UrlUtilExt() {
  }

  /**
   * The URL's path from the context path on, with its query: a link within the application.
   */
  public static String toContextPath(UrlUtil.Url url) {
    return url.toString();
  }

  /**
   * The URL relative to the REST root, which the REST container resolves against its base URI.
   */
  public static URI toNoPrefixURI(UrlUtil.Url url) {
    String prefix = UrlUtil.getRestPathUri().toString() + "/";
    String path = url.toString();
    return URI.create((path.startsWith(prefix) ?
      path.substring(prefix.length()) :
      path
    ));
  }
}
