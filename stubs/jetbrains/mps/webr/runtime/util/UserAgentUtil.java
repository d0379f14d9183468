// Stand-in for the web framework's browser detection from the User-Agent header (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import webr.framework.controller.BaseApplication;

public class UserAgentUtil {
  private static final Pattern VERSION = Pattern.compile("(?:MSIE |rv:|Firefox/|OPR/|Opera/|Chrome/|Version/)(\\d+(?:\\.\\d+)?)");

  private static String userAgent() {
    String agent = BaseApplication.getRequest() == null ? null : BaseApplication.getRequest().getHeader("User-Agent");
    return agent == null ? "" : agent;
  }

  public static UserBrowser getUserBrowser() {
    String agent = userAgent();
    if (agent.contains("MSIE") || agent.contains("Trident/")) {
      return UserBrowser.INTERNET_EXPLORER;
    }
    if (agent.contains("OPR/") || agent.contains("Opera")) {
      return UserBrowser.OPERA;
    }
    if (agent.contains("Firefox/")) {
      return UserBrowser.FIREFOX;
    }
    if (agent.contains("Chrome/")) {
      return UserBrowser.CHROME;
    }
    return agent.contains("Safari/") ? UserBrowser.SAFARI : UserBrowser.UNKNOWN;
  }

  // Version of the detected browser ("8.0"), or "0" when unknown.
  public static String getKnownBrowserVersion() {
    Matcher m = VERSION.matcher(userAgent());
    return m.find() ? m.group(1) : "0";
  }

  public static String getBrowserSpecificCssClass() {
    UserBrowser browser = getUserBrowser();
    return browser == UserBrowser.UNKNOWN ? "" : browser.name().toLowerCase().replace('_', '-') + " " + browser.name().toLowerCase().replace('_', '-') + getKnownBrowserVersion().replaceFirst("\\..*", "");
  }
}
