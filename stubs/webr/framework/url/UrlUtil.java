// Stand-in for the web framework's URL builders (the maker's page runtime is not published).
package webr.framework.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import webr.framework.controller.BaseApplication;

public class UrlUtil {
  private static final long STARTED = System.currentTimeMillis();

  // Classpath resources are served by the servlet under /_res/.
  public static String getResourceUri(String path) {
    return contextPath() + BaseApplication.RESOURCE_PATH + path;
  }

  public static String getClasspathResourceUri(String path, boolean addVersion) {
    return getResourceUri(path.startsWith("/") ? path.substring(1) : path) + (addVersion ? "?v=" + STARTED : "");
  }

  // The page's URL: /<page> and the query parameters with a value. idParameterName names the page's id
  // parameter, which callers pass among the query parameters ("Issue", "issueId", issueId=PRJ-1).
  public static String getHtmlTemplateUri(String page, String idParameterName, QueryParameter... parameters) {
    return new Url(contextPath() + "/" + encode(page)).addQueryParameters(parameters).toString();
  }

  public static UrlUtil.Url getRestPathUri(String... path) {
    return new Url(contextPath() + "/rest").addPathElements(path);
  }

  public static String getPersistentFileUrl(Entity file, Object width, Object height, boolean download) {
    Url url = new Url(contextPath() + BaseApplication.FILE_PATH + file.toIdString());
    url.addQueryParameters(new QueryParameter("w", width == null ? null : String.valueOf(width)), new QueryParameter("h", height == null ? null : String.valueOf(height)));
    return url.addQueryParameters(new QueryParameter("download", download ? "true" : null)).toString();
  }

  private static String contextPath() {
    return BaseApplication.getRequest() == null ? "" : BaseApplication.getRequest().getContextPath();
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static class Url {
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();

    public Url(String base) {
      path = new StringBuilder(base);
    }

    public UrlUtil.Url addPathElements(String... elements) {
      for (String element : elements) {
        path.append('/').append(encode(element));
      }
      return this;
    }

    public UrlUtil.Url addQueryParameters(QueryParameter... parameters) {
      for (QueryParameter parameter : parameters) {
        if (parameter.getValue() != null) {
          query.append(query.length() == 0 ? "?" : "&").append(encode(parameter.getName())).append('=').append(encode(parameter.getValue()));
        }
      }
      return this;
    }

    public String toString() {
      return path.toString() + query;
    }
  }
}
