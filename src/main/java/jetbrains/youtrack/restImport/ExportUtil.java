/*
 * Builds the list of fields an issue is exported with, in the same name-and-values shape that
 * IssueBean parses on import.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExportUtil {
  public ExportUtil() {
  }

  /**
   * The issue's own fields that have a value, as IssueBean reads them, then every custom field of
   * its project in display order.
   */
  public static Iterable<FieldBean> getFields(Entity issue) {
    // The issue's own fields come first, in a fixed order, and each is added only when it has a
    // value; users are given by login, matching what IssueBean's toUser resolves.
    List<FieldBean> fields = new ArrayList<FieldBean>();
    addField(fields, IssueBean.NUMBER_IN_PROJECT, PrimitiveAssociationSemantics.get(issue, "numberInProject", null));
    addField(fields, IssueBean.SUMMARY, PrimitiveAssociationSemantics.get(issue, "summary", null));
    addField(fields, IssueBean.DESCRIPTION, PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
    addField(fields, IssueBean.CREATED, PrimitiveAssociationSemantics.get(issue, "created", null));
    addField(fields, IssueBean.UPDATED, PrimitiveAssociationSemantics.get(issue, "updated", null));
    addField(fields, IssueBean.UPDATER_NAME, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", null));
    addField(fields, IssueBean.RESOLVED, PrimitiveAssociationSemantics.get(issue, "resolved", null));
    addField(fields, IssueBean.REPORTER_NAME, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", null));
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // Custom fields are added with no check for a value, in the order getSortedFields gives; each
    // FieldBean is built from the project field together with the issue.
    for (Entity field : ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getSortedFields(project)) {
      fields.add(new FieldBean(field, issue));
    }
    return fields;
  }

  /**
   * Wraps the single value in a one-element list; a null value adds nothing, so an issue with no
   * resolved time has no resolved field at all.
   */
  private static void addField(List<FieldBean> fields, String name, Object value) {
    if (value != null) {
      fields.add(new FieldBean(name, Collections.singletonList(value)));
    }
  }
}
