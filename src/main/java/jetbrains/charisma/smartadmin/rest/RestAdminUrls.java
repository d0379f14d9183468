/*
 * Builds the admin REST paths from their segments, so resources and reference beans produce the
 * same URLs.
 */
package jetbrains.charisma.smartadmin.rest;

import webr.framework.url.UrlUtil;

/**
 * URLs of the admin REST resources.
 */
public class RestAdminUrls {
  public RestAdminUrls() {
  }

  public static UrlUtil.Url getIssueLinkType(String name) {
    return UrlUtil.getRestPathUri("admin", "issueLinkType", name);
  }

  /**
   * For example, "JT" and "State" give the segments admin, project, JT, customfield, State.
   */
  public static UrlUtil.Url getProjectCustomFieldUrl(String projectShortName, String fieldName) {
    return UrlUtil.getRestPathUri("admin", "project", projectShortName, "customfield", fieldName);
  }
}
