package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Persistent class of "Workflow": a named set of rules ("rules", children WorkflowRule), read from
 * an archive whose .js entries are the rules' scripts (the entry's base name is the rule's name),
 * owned by the user who put it in ("owner").
 */
public class WorkflowImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Workflow";

  public WorkflowImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name) {
    return DnqUtils.<WorkflowImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, __ENTITY_TYPE__);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  public static Entity find(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  /**
   * Puts the archive's rules in the workflow so named, a new one or, with force, the existing
   * one, whose rules are replaced and whose projects the new rules are attached to. Without force
   * an existing workflow stays as it is.
   */
  public static Entity update(String name, ZipFile zip, boolean force) throws IOException {
    Entity workflow = find(name);
    if (!(EntityOperations.equals(workflow, null)) && !(force)) {
      return workflow;
    }
    Set<Entity> projects = new LinkedHashSet<Entity>();
    if (EntityOperations.equals(workflow, null)) {
      workflow = constructor(name);
    } else {
      for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(workflow, "rules")).toListSequence()) {
        for (Entity project : AssociationSemantics.getToMany(rule, "projects")) {
          projects.add(project);
        }
        WorkflowRuleImpl.unload(rule);
        EntityOperations.remove(rule);
      }
    }
    DirectedAssociationSemantics.setToOne(workflow, "owner", CurrentUserResidence.getResident());
    for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
      if (!(entry.isDirectory()) && "js".equals(FilenameUtils.getExtension(entry.getName()))) {
        Entity rule;
        try (InputStream in = zip.getInputStream(entry)) {
          rule = WorkflowRuleImpl.constructor(FilenameUtils.getBaseName(entry.getName()), IOUtils.toString(in, "UTF-8"));
        }
        AggregationAssociationSemantics.createOneToMany(workflow, "rules", "workflow", rule);
      }
    }
    WorkflowImpl workflows = (WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, __ENTITY_TYPE__);
    for (Entity project : projects) {
      workflows.attach(project, workflow);
    }
    // loading checks every script now rather than when a rule is first run
    for (Entity rule : AssociationSemantics.getToMany(workflow, "rules")) {
      ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).getRule(rule);
    }
    return workflow;
  }

  public void attach(Entity project, Entity entity) {
    for (Entity rule : AssociationSemantics.getToMany(entity, "rules")) {
      DirectedAssociationSemantics.createToMany(rule, "projects", project);
    }
  }
}
