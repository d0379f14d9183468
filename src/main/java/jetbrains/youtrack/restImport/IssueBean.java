/*
 * Turns one imported issue, given as named fields with text values plus comments, into an
 * IssueStub, and gathers every problem in an item report keyed by the issue number. parse reads
 * numberInProject first and checks it against the numbers already taken in the request. It then
 * routes each field: the own-field names set stub properties, and any other name goes to
 * parseCustomField, which resolves the values against the project's field of that name. A failure
 * adds an error rather than stopping, so getItemReport and getIssueStub are meaningful only after
 * parse.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Imported issue element "issue", of the export's shape: fields, each a name with text values, and
 * comments. The fields named by the constants are the issue's own; any other names a custom field
 * of the project, whose values are texts of its type (users by login, bundle elements by name).
 */
@XmlType(name = "IssueBean")
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueBean extends Issue {
  public static final String NUMBER_IN_PROJECT = "numberInProject";
  public static final String SUMMARY = "summary";
  public static final String DESCRIPTION = "description";
  public static final String CREATED = "created";
  public static final String UPDATED = "updated";
  public static final String UPDATER_NAME = "updaterName";
  public static final String RESOLVED = "resolved";
  public static final String REPORTER_NAME = "reporterName";

  private ItemReport itemReport;
  private IssueStub issueStub;

  public IssueBean() {
  }

  /**
   * A number may come once per request; the numbers seen so far are in addedNumbers.
   */
  public void parse(Entity project, Set<Long> addedNumbers) {
    String number = getValue(NUMBER_IN_PROJECT);
    itemReport = new ItemReport(number);
    // toLong runs before the missing check, so a non-numeric number records "not a number" and
    // leaves numberInProject null, which in turn skips the duplicate check.
    Long numberInProject = toLong(NUMBER_IN_PROJECT, number);
    if (number == null) {
      itemReport.addError("Field " + NUMBER_IN_PROJECT + " is missing");
    } else if (numberInProject != null && !(addedNumbers.add(numberInProject))) {
      itemReport.addError("Issue number " + number + " is given more than once");
    }
    // A missing or non-numeric number still yields a stub, numbered 0; the errors already recorded
    // mark it as bad.
    issueStub = new IssueStub((numberInProject == null ?
      0 :
      numberInProject
    ));
    for (FieldBean field : ListSequence.fromList(getField())) {
      // Own fields use only their first value; extra values are ignored, and an empty field gives
      // null.
      String value = first(field);
      switch (String.valueOf(field.getName())) {
        // The number was read and checked before the loop, so it is skipped here.
        case NUMBER_IN_PROJECT:
          break;
        case SUMMARY:
          issueStub.setSummary(value);
          break;
        case DESCRIPTION:
          issueStub.setDescription(value);
          break;
        case CREATED:
          issueStub.setCreated(toLong(CREATED, value));
          break;
        case UPDATED:
          issueStub.setUpdated(toLong(UPDATED, value));
          break;
        case RESOLVED:
          issueStub.setResolved(toLong(RESOLVED, value));
          break;
        // toUser records an error for an unknown login and still sets the null result.
        case REPORTER_NAME:
          issueStub.setReporter(toUser(value));
          break;
        case UPDATER_NAME:
          issueStub.setUpdatedBy(toUser(value));
          break;
        default:
          parseCustomField(project, field);
      }
    }
    // Each comment's author must be a known login; the text and the created time pass to the stub
    // as given, and created may be null.
    for (CommentBean comment : ListSequence.fromList(getComment())) {
      issueStub.getComments().add(new IssueStub.Comment(toUser(comment.getAuthor()), comment.getText(), comment.getCreated()));
    }
  }

  public ItemReport getItemReport() {
    return this.itemReport;
  }

  public IssueStub getIssueStub() {
    return this.issueStub;
  }

  private void parseCustomField(Entity project, FieldBean field) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(field.getName());
    CustomFieldPrototypeImpl prototypes = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
    Entity projectField = (EntityOperations.equals(prototype, null) ?
      null :
      prototypes.getProjectCustomField(project, prototype)
    );
    // The field counts as missing when no prototype has that name, the project doesn't use it, or
    // its type is unknown; one error covers all three, and the field's values are dropped.
    if (EntityOperations.equals(projectField, null) || prototypes.getType(prototype) == null) {
      itemReport.addError("Project has no field " + field.getName());
      return;
    }
    CustomFieldType type = prototypes.getType(prototype);
    List<Object> values = new ArrayList<Object>();
    for (String text : ListSequence.fromList(field.getValues())) {
      // User fields look up each text as a login, so toUser reports the unknown user; other types
      // go through toValue and get the generic "has no value" error.
      Object value = (type instanceof UserFieldType ?
        toUser(text) :
        toValue(type, projectField, text)
      );
      if (value == null && !(type instanceof UserFieldType)) {
        itemReport.addError("Field " + field.getName() + " has no value " + text);
      }
      // Unresolved values are still added as null, which keeps the list the same length and order
      // as the texts.
      values.add(value);
    }
    // Values are keyed by prototype, so a second field with the same name replaces the first one's
    // values.
    issueStub.getFieldValues().put(prototype, values);
  }

  /**
   * An element of the project field's bundle by name, or the value the type reads from the text;
   * null when there is none.
   */
  private static Object toValue(CustomFieldType type, Entity projectField, String text) {
    Entity bundle = AssociationSemantics.getToOne(projectField, "bundle");
    // A bundle type whose project field has a bundle is matched only by exact element name; when
    // nothing matches, the result is null and createValueFromString is not tried.
    if (type instanceof BundleCustomFieldType && !(EntityOperations.equals(bundle, null))) {
      for (Entity element : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)) {
        if (PrimitiveAssociationSemantics.get(element, "name", String.class, "").equals(text)) {
          return element;
        }
      }
      return null;
    }
    try {
      return type.createValueFromString(text);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private Entity toUser(String login) {
    Entity user = UserImpl.findByLogin(login);
    if (EntityOperations.equals(user, null)) {
      itemReport.addError("Unknown user " + login);
    }
    return user;
  }

  private Long toLong(String name, String value) {
    try {
      // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" or "" records an error and
      // gives null.
      return (value == null ?
        null :
        Long.valueOf(value.trim())
      );
    } catch (NumberFormatException e) {
      itemReport.addError("Field " + name + " is not a number: " + value);
      return null;
    }
  }

  /**
   * The first value of the field of that name; null when there is no such field or it has no value.
   */
  private String getValue(String name) {
    for (FieldBean field : ListSequence.fromList(getField())) {
      if (name.equals(field.getName())) {
        return first(field);
      }
    }
    return null;
  }

  private static String first(FieldBean field) {
    return (ListSequence.fromList(field.getValues()).isEmpty() ?
      null :
      field.getValues().get(0)
    );
  }
}
