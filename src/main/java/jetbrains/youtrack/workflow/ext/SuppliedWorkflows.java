/*
 * Finds every zip archive under workflow/ on the classpath and hands each one to a callback as a
 * workflow name, an auto-attach flag and an open ZipFile. install supplies that callback. For each
 * archive it creates the workflow entity, or replaces it when reinstall is true, inside a
 * transient session and under the system user as a temporary principal. A workflow that did not
 * exist before and is flagged auto-attach is then attached to every project.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jetbrains.charisma.persistence.user.SystemUser;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class SuppliedWorkflows {

  private static final String AUTO_ATTACH_SUFFIX = "_autoAttached";

  public static void loadWorkflowsFromResources(_FunctionTypes._void_P3_E0<? super String, ? super Boolean, ? super ZipFile> onload) {
    try {
      // The classpath*: prefix collects matches from every classpath root, so archives packed in
      // several jars are all loaded.
      Resource[] resources = ServiceLocator.getResources("classpath*:workflow/*.zip");
      for (Resource resource : Sequence.fromIterable(Sequence.fromArray(resources))) {
        String workflowName = FilenameUtils.getBaseName(resource.getFilename());
        File workflowFile;
        boolean tempCopy = false;
        // Only a resource with a file: URL can be opened in place. Any other resource, such as a
        // jar entry, is first copied to a temporary file, because ZipFile needs a File.
        if ("file".equals(resource.getURL().getProtocol())) {
          workflowFile = resource.getFile();
        } else {
          workflowFile = File.createTempFile(workflowName, null);
          tempCopy = true;
          try (InputStream in = resource.getInputStream(); FileOutputStream out = new FileOutputStream(workflowFile)) {
            IOUtils.copy(in, out);
          }
        }
        // The suffix is removed together with everything after its first occurrence. For example,
        // base name foo_autoAttached gives the workflow name foo and autoAttach true.
        boolean autoAttach = workflowName.endsWith(AUTO_ATTACH_SUFFIX);
        if (autoAttach) {
          workflowName = workflowName.substring(0, workflowName.indexOf(AUTO_ATTACH_SUFFIX));
        }
        ZipFile zipFile = null;
        try {
          zipFile = new ZipFile(workflowFile);
          onload.invoke(workflowName, autoAttach, zipFile);
        } finally {
          ZipFile.closeQuietly(zipFile);
          if (tempCopy) {
            workflowFile.delete();
          }
        }
      }
    } catch (IOException e) {
      // Any I/O failure ends the whole loop, so the archives after the failing one are not loaded.
      throw new RuntimeException(e);
    }
  }

  public static void install(final boolean reinstall) {
    loadWorkflowsFromResources(new _FunctionTypes._void_P3_E0<String, Boolean, ZipFile>() {
      @Override
      public void invoke(String workflowName, Boolean autoAttach, ZipFile file) {
        // Commit and abort happen only when no session was current before this call. An outer
        // session is left for its owner to finish.
        boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
        final TransientStoreSession transientSession = DnqUtils.beginTransientSession();
        try {
          try {
            Wrappers._T<Entity> workflow = new Wrappers._T<Entity>(WorkflowImpl.find(workflowName));
            // An existing workflow is left untouched unless reinstall is set.
            if (EntityOperations.equals(workflow.value, null) || reinstall) {
              // Captured before update overwrites workflow.value. Projects get attach calls only
              // when the workflow is new, so a reinstall makes no attach calls.
              boolean reattach = EntityOperations.equals(workflow.value, null);

              try {
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(SystemUser.get());
                workflow.value = WorkflowImpl.update(workflowName, file, true);
                PrimitiveAssociationSemantics.set(workflow.value, "autoAttach", autoAttach, Boolean.class);
                if (autoAttach && reattach) {
                  // The anonymous visitor below needs a final variable, so the wrapper is copied
                  // into one.
                  final Wrappers._T<Entity> finalWorkflow = workflow;
                  Sequence.fromIterable(QueryOperations.queryGetAll("Project")).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                      ((WorkflowImpl) DnqUtils.getPersistentClassInstance(finalWorkflow.value, "Workflow")).attach(it, finalWorkflow.value);
                    }
                  });
                }
              } finally {
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
              }
            }
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        } catch (Throwable error) {
          if (ownsSession) {
            TransientStoreUtil.abort(error, transientSession);
          }
          // A RuntimeException passes through unchanged. Checked exceptions and errors are
          // wrapped.
          if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
          }
          throw new RuntimeException(error);
        } finally {
          if (ownsSession) {
            TransientStoreUtil.commit(transientSession);
          }
        }
      }
    });
  }


}
