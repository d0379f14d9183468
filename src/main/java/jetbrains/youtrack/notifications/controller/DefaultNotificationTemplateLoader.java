/*
 * Reads the default notification template files from classpath resources and stores them as
 * DefaultNotificationTemplate entities whose id is the file name. getInstance sets the renderer
 * and auxiliary descriptor lists and then calls fillPaths, which maps each file name to a resource
 * path. loadTemplateContent depends on that map, so a loader made with the plain constructor and
 * setters has no paths. loadTemplates performs a one-time bulk import in its own transient
 * session. verifyAndRestoreDefaultNotificationTemplates creates only the entities missing by id.
 * readTemplateContents returns the file contents without touching the database.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.persistence.DefaultNotificationTemplateImpl;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultNotificationTemplateLoader {

  private final static String AUXILIARY_DIR = "templates/auxiliary/";
  private final static String SUBJECT_DIR = "templates/subject/";
  private final static String EMAIL_DIR = "templates/email/";
  private final static String JABBER_DIR = "templates/jabber/";

  /**
   * Public so DatabaseTemplateController can write old template content to the same "templates"
   * log.
   */
  public static final Log templateLog = LogFactory.getLog("templates");

  protected static Log log = LogFactory.getLog(DefaultNotificationTemplateLoader.class);

  private ClassLoader resourceLoader = getClass().getClassLoader();

  private Map<String, String> resourceFilePaths; //template file name to resource path

  private FreemarkerTemplateRendererList myRenderers;
  private AuxiliaryTemplateDescriptorList myDescriptors;


  /**
   * Suspends any transient session of the caller so the import runs and commits in a session of
   * its own, and the finally block resumes the outer session on every path. If any
   * DefaultNotificationTemplate already exists, it warns and returns without importing anything.
   */
  public void loadTemplates() throws IOException {
    TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
    if (superSession != null) {
      TransientStoreUtil.suspend(superSession);
    }
    try {
      TransientStoreSession transientSession = DnqUtils.beginTransientSession();
      try {
        if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("DefaultNotificationTemplate"))) {
          if (log.isWarnEnabled())
            log.warn("Templates loading failed. Default notification templates have already loaded to the database.");
          return;
        }
        try {
          // Each renderer contributes one file per NotificationComponentType, followed by one file
          // per auxiliary descriptor.
          for (final FreemarkerTemplateRenderer renderer : getRenderers().getValues()) {
            for (NotificationComponentType type : NotificationComponentType.values()) {
              String fileName = renderer.getDefaultTemplateFileName(type);
              String content = loadTemplateContent(fileName);
              DefaultNotificationTemplateImpl.constructor(fileName, content);
            }
          }
          for (final AuxiliaryTemplateDescriptor descriptor : getDescriptors().getValues()) {
            String id = descriptor.getFileName();
            String content = loadTemplateContent(descriptor.getFileName());
            DefaultNotificationTemplateImpl.constructor(id, content);
          }
        }
        catch (IOException exception) {
          if (log.isErrorEnabled())
            log.error("Fail to load default notification templates, already loaded templates will be removed", exception);
          // On a read failure the entities created so far are discarded before the exception is
          // rethrown, so a partial set of templates is not left behind.
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          throw exception;
        }
      }
      catch (Throwable throwable) {
        // abort rethrows the original exception
        TransientStoreUtil.abort(throwable, transientSession);
        throw new RuntimeException("Actual throws is inside about.");
      }
      finally {
        TransientStoreUtil.commit(transientSession);
      }
    }
    finally {
      if (superSession != null) {
        DnqUtils.resumeTransientSession(superSession);
      }
    }
    // The count is read in a separate transaction after the import session has finished.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (log.isInfoEnabled())
          log.info("Loaded " + QueryOperations.getSize(QueryOperations.queryGetAll("DefaultNotificationTemplate")) + " templates to database");
      }
    });
  }

  /**
   * Keys are template file names; if a renderer and a descriptor produce the same name, the later
   * put, from the descriptor loop, wins. The first missing or empty file aborts the whole read
   * with an IOException, and no partial map is returned.
   */
  public Map<String, String> readTemplateContents() throws IOException {
    final Map<String, String> contents = MapSequence.fromMap(new HashMap<String,String>());
    try {
      for (final FreemarkerTemplateRenderer renderer : getRenderers().getValues()) {
        for (NotificationComponentType type : NotificationComponentType.values()) {
          String fileName = renderer.getDefaultTemplateFileName(type);
          String content = loadTemplateContent(fileName);
          MapSequence.fromMap(contents).put(fileName, content);
        }
      }
      for (final AuxiliaryTemplateDescriptor descriptor : getDescriptors().getValues()) {
        String id = descriptor.getFileName();
        String content = loadTemplateContent(descriptor.getFileName());
        MapSequence.fromMap(contents).put(id, content);
      }
    }
    catch (IOException exception) {
      if (log.isErrorEnabled())
        log.error("Fail to load notification templates, already loaded templates will be removed", exception);
      throw exception;
    }
    return contents;
  }

  /**
   * Resolves the file name through resourceFilePaths and reads the resource with this class's
   * class loader. The log text uses the resolved URL when the resource exists and the raw path
   * otherwise. A missing resource or zero-length content ends in an IOException, and every
   * IOException is logged before it is rethrown.
   */
  public String loadTemplateContent(String fileName) throws IOException {
    String templatePath = MapSequence.fromMap(resourceFilePaths).get(fileName);
    URL path = resourceLoader.getResource(templatePath);
    String info = "template from file [" + (path == null ? templatePath : path.toString()) + "]";
    try {
      InputStream stream = resourceLoader.getResourceAsStream(templatePath);
      if (stream == null) {
        if (log.isErrorEnabled())
          log.error("Could not find " + info);
        throw new IOException("Could not find resource: " + templatePath);
      }
      String content;
      try {
        // IOUtils.toString(InputStream) decodes with the platform default charset; the finally
        // block closes the stream even when the read fails.
        content = IOUtils.toString(stream);
      } finally {
        IOUtils.closeQuietly(stream);
      }
      if (content == null || content == null || content.length() <= 0) {
        if (log.isErrorEnabled())
          log.error("Loading empty " + info + " to database");
        throw new IOException("Empty template content");
      }
      if (log.isInfoEnabled())
        log.info("Loading " + info + " to database");

      return content;
    }
    catch (IOException e) {
      if (log.isErrorEnabled())
        log.error("Fail to load " + info + " to database", e);
      throw e;
    }
  }

  /**
   * Runs in a new transaction and creates entities only for expected ids with no matching
   * freemarkerId. A file that cannot be loaded is logged at info level and skipped, so the
   * remaining templates are still restored. The final count is the number of entities created.
   */
  public void verifyAndRestoreDefaultNotificationTemplates() {

    if (log.isInfoEnabled())
      log.info("Verify and restore missed default notification templates");

    final Wrappers._int count = new Wrappers._int(0);
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (FreemarkerTemplateRenderer renderer : ListSequence.fromList(getRenderers().getValues())) {
          for (NotificationComponentType type : NotificationComponentType.values()) {
            final String id = renderer.getDefaultTemplateFileName(type);
            if (QueryOperations.isEmpty(QueryOperations.query(null, "DefaultNotificationTemplate", new PropertyEqual("freemarkerId", id)))) {
              try {
                String content = loadTemplateContent(id);
                DefaultNotificationTemplateImpl.constructor(id, content);
                count.value++;
              } catch (IOException ioe) {
                if (log.isInfoEnabled())
                  log.info("Could not restore missed default notification template " + id);
                continue;
              }
            }
          }
        }
        for (AuxiliaryTemplateDescriptor descriptor : ListSequence.fromList(getDescriptors().getValues())) {
          final String id = descriptor.getFileName();
          if (QueryOperations.isEmpty(QueryOperations.query(null, "DefaultNotificationTemplate", new PropertyEqual("freemarkerId", id)))) {
            try {
              String content = loadTemplateContent(id);
              DefaultNotificationTemplateImpl.constructor(id, content);
              count.value++;
            } catch (IOException ioe) {
              if (log.isInfoEnabled())
                log.info("Could not restore missed default notification template component " + id);
              continue;
            }
          }
        }
      }
    });
    if (log.isInfoEnabled())
      log.info("Restored " + count.value + " default notification templates");
  }

  /**
   * Renderer files are placed by component type; auxiliary files always go under
   * templates/auxiliary/. Auxiliary entries are put last, so they replace renderer entries with
   * the same file name.
   */
  private void fillPaths() {
    resourceFilePaths = MapSequence.fromMap(new HashMap<String,String>());
    for (FreemarkerTemplateRenderer renderer : ListSequence.fromList(getRenderers().getValues())) {
      for (NotificationComponentType type : NotificationComponentType.values()) {
        String fileName = renderer.getDefaultTemplateFileName(type);
        MapSequence.fromMap(resourceFilePaths).put(fileName, getTemplatePath(fileName, type));
      }
    }
    for (AuxiliaryTemplateDescriptor template : ListSequence.fromList(getDescriptors().getValues())) {
      MapSequence.fromMap(resourceFilePaths).put(template.getFileName(), AUXILIARY_DIR + template.getFileName());
    }
  }

  /**
   * Example: EMAIL_BODY with "x.ftl" gives "templates/email/x.ftl", and EMAIL_SUBJECT gives
   * "templates/subject/x.ftl".
   */
  private String getTemplatePath(String fileName, NotificationComponentType type) {
    switch (type) {
      case EMAIL_SUBJECT: return SUBJECT_DIR + fileName;
      case EMAIL_BODY: return EMAIL_DIR + fileName;
      case JABBER_BODY: return JABBER_DIR + fileName;
      default:
        return AUXILIARY_DIR;
    }
  }

  public FreemarkerTemplateRendererList getRenderers() {
    return myRenderers;
  }

  public void setRenderers(FreemarkerTemplateRendererList value) {
    myRenderers = value;
  }

  public AuxiliaryTemplateDescriptorList getDescriptors() {
    return myDescriptors;
  }

  public void setDescriptors(AuxiliaryTemplateDescriptorList value) {
    myDescriptors = value;
  }

  /**
   * Both setters must run before fillPaths, because fillPaths reads the renderer and descriptor
   * lists.
   */
  public static DefaultNotificationTemplateLoader getInstance(FreemarkerTemplateRendererList actions, AuxiliaryTemplateDescriptorList descriptors) {
    DefaultNotificationTemplateLoader loader = new DefaultNotificationTemplateLoader();
    loader.setRenderers(actions);
    loader.setDescriptors(descriptors);
    loader.fillPaths();
    return loader;
  }
}
