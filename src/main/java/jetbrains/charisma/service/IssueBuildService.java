/*
 * Finds builds through a project's fields: getBuildBundles walks the project's sorted fields and
 * keeps each bundle that is a BuildBundle, in first-seen order and without repeats.
 * getProjectBuilds concatenates those bundles' elements, and createBuild adds a new build to the
 * first of them.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.customfields.complex.build.BuildImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A project's builds: the elements of the builds bundles its fields take their values from.
 */
public class IssueBuildService {
  public IssueBuildService() {
  }

  /**
   * A bundle shared by several fields contributes its builds once, because the set holds it once;
   * builds of different bundles are appended bundle after bundle.
   */
  public static Iterable<Entity> getProjectBuilds(Entity project) {
    List<Entity> builds = new ArrayList<Entity>();
    for (Entity bundle : getBuildBundles(project)) {
      builds.addAll(Sequence.fromIterable(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)).toListSequence());
    }
    return builds;
  }

  /**
   * A new build, last in the builds bundle of the project's first field that has one; a project
   * without such a field answers 400.
   */
  public static void createBuild(Entity project, String name, Long assembleDate) {
    // The null check below covers a project with no build bundle, and the 400 it throws names the
    // project by its short name.
    Entity bundle = Sequence.fromIterable(getBuildBundles(project)).first();
    if (bundle == null) {
      throw new BadRequestException("Project " + PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + " has no field with a builds bundle.");
    }
    BuildImpl.constructor(name, assembleDate, bundle);
  }

  private static Set<Entity> getBuildBundles(Entity project) {
    // LinkedHashSet keeps the fields' sort order while dropping a bundle that a second field
    // reaches again.
    Set<Entity> bundles = new LinkedHashSet<Entity>();
    for (Entity field : ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getSortedFields(project)) {
      Entity bundle = AssociationSemantics.getToOne(field, "bundle");
      // Fields whose bundle is of any other type, or who have no bundle, are skipped.
      if (DnqUtils._instanceOf(bundle, "BuildBundle")) {
        bundles.add(bundle);
      }
    }
    return bundles;
  }
}
