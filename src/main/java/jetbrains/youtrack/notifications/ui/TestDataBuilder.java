/*
 * Builds the sample root data that previews render with, using plain maps where a real
 * notification has entities, so templates reading e.g. issue.project.name or from.fullName resolve
 * without a database. It holds one summary change and init_notification set to true, so templates
 * gated on either show their content.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

/**
 * Sample data for previews of notification templates: the variables a notification has, with a
 * made-up issue, project and users in place of entities.
 */
public class TestDataBuilder {
  public TestDataBuilder() {
  }

  /**
   * The header is the renderer's name, standing in for a real notification's header value.
   */
  public NotificationTemplateData getTemplateDataFor(FreemarkerTemplateRenderer renderer) {
    Map<String, Object> project = new HashMap<String, Object>();
    project.put("name", "Sample Project");
    project.put("shortName", "SP");
    Map<String, Object> from = user("jsmith", "John Smith");
    Map<String, Object> issue = new HashMap<String, Object>();
    issue.put("project", project);
    issue.put("numberInProject", 1L);
    issue.put("summary", "Sample issue");
    issue.put("description", "The description of the sample issue.");
    // The reporter is the same map as from, so the sample sender is also the issue's reporter.
    issue.put("reporter", from);
    Map<String, Object> change = new HashMap<String, Object>();
    change.put("name", "summary");
    change.put("oldValue", "Sample");
    change.put("newValue", "Sample issue");
    List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();
    changes.add(change);
    NotificationTemplateData data = new NotificationTemplateData();
    data.set("to", user("jdoe", "Jane Doe"));
    data.set("from", from);
    data.set("header", renderer.getName());
    // Given as plain text rather than a Reason, since the templates only print it.
    data.set("reason", "you watch \"Sample\" saved search");
    data.set("init_notification", true);
    data.set("issue", issue);
    data.set("changes", changes);
    return data;
  }

  private static Map<String, Object> user(String login, String fullName) {
    Map<String, Object> user = new HashMap<String, Object>();
    user.put("login", login);
    user.put("fullName", fullName);
    user.put("email", login + "@example.com");
    return user;
  }
}
