/*
 * Gives Mailbox entities their behaviour: defaults on creation, a timeout check before flush, a
 * connection test, mail fetching across the mailbox's rules, and folder listing. Fetching and
 * folder listing run inside doInsideFetchLock, which starts the work only when
 * MailboxLifecycle.startIfNotRunning agrees and always calls finish afterwards. Both open the mail
 * store through connect, which builds a Store with getStore, hands it to a callback and closes it
 * afterwards. Progress and errors are written to the entity's status field through updateStatus.
 * checkConnection and processAsync hand their work to the quartzThreadExecutor bean, so they
 * return before it runs.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.net.ssl.SSLContext;

import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.ssl.core.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class MailboxImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used both to register this persistent class in run and to look it up in
   * constructor.
   */
  private static String __ENTITY_TYPE__ = "Mailbox";
  /**
   * The four STATUS_ texts are the values that process writes to the status field; on failure, the
   * stored text is replaced by the exception message.
   */
  private static final String STATUS_START = "Start mail fetching";
  private static final String STATUS_FINISHED = "Finished mail fetching";
  private static final String STATUS_CANCELED = "Mail fetching canceled";
  private static final String STATUS_FAILED = "Failed to fetch";
  /**
   * Timeout limit in seconds, shared by the flush check and by the clamp in getStore, which turns
   * 300 into "300000" milliseconds.
   */
  public static final int MAX_TIMEOUT = 300;
  protected static Log log = LogFactory.getLog(MailboxImpl.class);

  public void run() {
    // Registers this instance under "Mailbox", so getPersistentClassInstance calls in constructor
    // and getFolders can find it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // New mailboxes start on POP, take the protocol's default port, and use 30-second timeouts,
    // which lie inside the 1..300 range checked before flush.
    DirectedAssociationSemantics.setToOne(entity, "protocol", MailProtocolImpl.POP.get());
    PrimitiveAssociationSemantics.set(entity, "port", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "defaultPort", Integer.class, null), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "connectionTimeout", 30, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "socketTimeout", 30, Integer.class);
    return entity;
  }

  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    // Only the sslKey link gets a custom message, which names the mailbox host; any other link
    // name gets a plain violation.
    if ("sslKey".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity currentEntity, boolean hasMany) {
              return "SSL key for Mailbox configuration for host " + PrimitiveAssociationSemantics.get(currentEntity, "host", String.class, null);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Both timeouts must lie in 1..300 inclusive: 0 or 301 stops the flush. For a removed entity,
    // the exception carries no entity reference.
    if (!((PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null) > 0 && PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null) <= MAX_TIMEOUT))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Connection Timeout should be integer from 1 to 300")) : new ConstraintsValidationException(new UserConstraintValidationException("Connection Timeout should be integer from 1 to 300", (TransientEntity) entity));
    }
    if (!((PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null) > 0 && PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null) <= MAX_TIMEOUT))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Socket Timeout should be integer from 1 to 300")) : new ConstraintsValidationException(new UserConstraintValidationException("Socket Timeout should be integer from 1 to 300", (TransientEntity) entity));
    }
  }

  public void checkConnection(final _FunctionTypes._void_P1_E0<? super MessagingException> callback, Entity entity) {
    // Every setting is read into a final local before the task is queued, so the task itself does
    // no entity lookups.
    final String host = PrimitiveAssociationSemantics.get(entity, "host", String.class, null);
    // A port of 0 or less falls back to the protocol's defaultPort; connect applies the same rule.
    final int port = PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null) > 0 ? PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null) : PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "defaultPort", Integer.class, null);
    final String protocolName = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "name", String.class, null);
    final String login = PrimitiveAssociationSemantics.get(entity, "login", String.class, null);
    final String password = PrimitiveAssociationSemantics.get(entity, "password", String.class, null);
    final int connectionTimeout = PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null);
    final int socketTimeout = PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null);
    final Entity sslKey = AssociationSemantics.getToOne(entity, "sslKey");

    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        try {
          Store store = null;
          try {
            store = getStore(protocolName, connectionTimeout, socketTimeout, sslKey);
            store.connect(host, port, login, password);
          } finally {
            if (store != null) {
              // If close throws a MessagingException, the outer catch reports it to the callback
              // like a failed connect.
              store.close();
            }
          }
          // The callback gets null on success or the MessagingException on failure, in both cases
          // after the store is closed.
          callback.invoke(null);
        } catch (MessagingException e) {
          callback.invoke(e);
        }
      }
    });

  }

  public void processAsync(final Entity entity) {
    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        // Runs the same processing as process, on the executor's thread, so the caller does not
        // wait for fetching.
        MailboxImpl.this.process(entity);
      }
    });
  }

  public void process(final Entity entity) {
    // Processing happens only if the fetch lock was obtained; otherwise nothing changes, not even
    // status or lastFetch.
    doInsideFetchLock(entity, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Returns when the mailbox has no rules, before any status is written and before
            // lastFetch is set.
            if (!(!QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "rules")))) {
              return;
            }

            updateStatus(STATUS_START, null, entity);

            try {

              // Asks MailboxLifecycle again on each call, so a cancel request made during fetching
              // is seen at the next check.
              final _FunctionTypes._return_P0_E0<? extends Boolean> isCanceling = new _FunctionTypes._return_P0_E0<Boolean>() {
                public Boolean invoke() {
                  return ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(entity);
                }
              };

              connect(new _FunctionTypes._void_P1_E0<Store>() {
                public void invoke(Store store) {
                  // The fetcher reports its own progress and errors through updateStatus and
                  // shares the same cancellation check.
                  EmailFetcher folderFetcher = new EmailFetcher(store, new _FunctionTypes._void_P2_E0<String, Exception>() {
                    public void invoke(String status, Exception exception) {
                      updateStatus(status, exception, entity);
                    }
                  }, isCanceling);

                  // The rules are copied into a list first, and cancellation is checked before
                  // each rule, so a cancel stops the loop before the next rule starts.
                  for (Entity mapping : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "rules")).toListSequence()) {
                    if (isCanceling.invoke()) {
                      break;
                    }
                    ((MailRuleImpl) DnqUtils.getPersistentClassInstance(mapping, "MailRule")).process(folderFetcher, mapping);
                  }

                }
              }, entity);

              // Checked once more after the store is closed, so a cancel that arrives after the
              // last rule still records STATUS_CANCELED.
              updateStatus(isCanceling.invoke() ? STATUS_CANCELED : STATUS_FINISHED, null, entity);

            } catch (MessagingException me) {
              // Covers failures while building, connecting or processing with the store; the
              // remaining rules are skipped, but lastFetch is still set below.
              updateStatus(STATUS_FAILED, me, entity);
            }

            // Stored as milliseconds since the epoch; this is set on finish, cancel and
            // MessagingException alike.
            PrimitiveAssociationSemantics.set(entity, "lastFetch", Long.valueOf(System.currentTimeMillis()));
          }
        });
      }
    });
  }

  public void updateStatus(String status, Exception exception, final Entity entity) {
    // Held in a wrapper because the anonymous transaction body below needs a final reference, and
    // the value may be replaced.
    final Wrappers._T<String> _status = new Wrappers._T<String>(status);
    if (exception != null) {
      if (log.isErrorEnabled()) {
        log.error(_status.value, exception);
      }
      // With an exception, the given status is only logged, and the stored status becomes the
      // exception's message.
      _status.value = exception.getMessage();
    } else {
      if (log.isInfoEnabled()) {
        log.info(_status.value);
      }
    }
    // Written through _Txn.runNew rather than the caller's _Txn.run.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(entity, "status", _status.value, String.class);
      }
    });

  }

  public String getUrl(Entity entity) {
    // Gives "<protocol>://<login>@<host>:<port>" with the stored port, so a port of 0 shows as
    // ":0", not as the default port.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "name", String.class, null) + "://" + PrimitiveAssociationSemantics.get(entity, "login", String.class, null) + "@" + PrimitiveAssociationSemantics.get(entity, "host", String.class, null) + ":" + PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null);
  }

  /**
   * Walks the folder tree depth-first from the default folder, and limit caps how many folders are
   * visited, the root included. The result is empty if the fetch lock is not obtained, and partial
   * after a cancel or an error.
   */
  public Iterable<String> getFolders(final int limit, final Entity entity) {
    final List<String> folders = ListSequence.fromList(new ArrayList<String>());

    doInsideFetchLock(entity, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            try {
              ((MailboxImpl) DnqUtils.getPersistentClassInstance(entity, "Mailbox")).connect(new _FunctionTypes._void_P1_E0<Store>() {
                public void invoke(Store store) {
                  try {
                    Folder rootFolder = store.getDefaultFolder();
                    List<Folder> stack = ListSequence.fromList(new ArrayList<Folder>());
                    ListSequence.fromList(stack).addElement(rootFolder);


                    // Each pass pops one folder and raises count; the walk stops when the stack is
                    // empty, limit is reached, or the mailbox is being canceled.
                    for (int count = 0; ListSequence.fromList(stack).isNotEmpty() && count < limit && !(((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(entity)); count++) {
                      Folder current = ListSequence.fromList(stack).removeLastElement();
                      String folderName = current.getFullName();
                      // Folders with a null or empty full name are visited and counted but not
                      // listed.
                      if (folderName != null && folderName.length() > 0) {
                        ListSequence.fromList(folders).addElement(folderName);
                      }
                      // Only folders whose type includes HOLDS_FOLDERS are expanded; their
                      // children go on the stack, and the last one pushed is visited next.
                      if ((current.getType() & Folder.HOLDS_FOLDERS) != 0) {
                        for (Folder subFolder : current.list()) {
                          ListSequence.fromList(stack).addElement(subFolder);
                        }
                      }
                    }

                  } catch (MessagingException e) {
                    // Folders gathered before the error stay in the result.
                    if (log.isWarnEnabled()) {
                      log.warn("Can't get list of folders", e);
                    }
                  }
                }
              }, entity);

            } catch (MessagingException e) {
              if (log.isWarnEnabled()) {
                log.warn("Can't connect to get list of folders", e);
              }
            }
          }
        });
      }
    });

    return folders;
  }

  /**
   * A null process makes this a plain connect-and-close.
   */
  private void connect(@Nullable _FunctionTypes._void_P1_E0<? super Store> process, Entity entity) throws MessagingException {
    Store store = null;
    try {
      store = getStore(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "name", String.class, null), PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null), PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null), AssociationSemantics.getToOne(entity, "sslKey"));
      store.connect(PrimitiveAssociationSemantics.get(entity, "host", String.class, null), PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null) > 0 ? PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null) : PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "defaultPort", Integer.class, null), PrimitiveAssociationSemantics.get(entity, "login", String.class, null), PrimitiveAssociationSemantics.get(entity, "password", String.class, null));

      if (process != null) {
        process.invoke(store);
      }
    } finally {
      // A close failure is logged, not thrown, so it cannot hide an exception from connect or
      // process.
      if (store != null) {
        try {
          store.close();
        } catch (MessagingException e) {
          if (log.isErrorEnabled()) {
            log.error("Can't close store", e);
          }
        }
      }
    }
  }

  public static Entity constructor() {
    // Creates a new Mailbox entity with the defaults set in _constructor, through the instance
    // registered in run.
    return ((MailboxImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  private static Store getStore(String protocolName, int connectionTimeoutSec, int socketTimeoutSec, Entity e) throws NoSuchProviderException {
    // System properties serve only as defaults, so the settings made here do not change them.
    Properties properties = new Properties(System.getProperties());

    // Timeouts of 0 or less, or over 300, become 300 seconds; a valid 45 is set as "45000"
    // milliseconds.
    if (connectionTimeoutSec <= 0 || connectionTimeoutSec > MAX_TIMEOUT) {
      connectionTimeoutSec = MAX_TIMEOUT;
    }
    properties.setProperty("mail." + protocolName + ".connectiontimeout", String.valueOf(connectionTimeoutSec * 1000));
    if (socketTimeoutSec <= 0 || socketTimeoutSec > MAX_TIMEOUT) {
      socketTimeoutSec = MAX_TIMEOUT;
    }
    properties.setProperty("mail." + protocolName + ".timeout", String.valueOf(socketTimeoutSec * 1000));

    // Enable STARTTLS for the selected protocol; the server has to support TLS for this to take effect.
    properties.put("mail." + protocolName + ".starttls.enable", true);

    // The SSL socket factory comes from a context built for the mailbox's sslKey entity.
    SSLContext ctx = SSLContextFactory.createSSLContext(e);
    properties.put("mail." + protocolName + ".ssl.socketFactory", ctx.getSocketFactory());
    
    // Each call makes a new Session with no authenticator, and a new Store for the protocol name.
    return Session.getInstance(properties, null).getStore(protocolName);
  }

  private static void doInsideFetchLock(Entity server, _FunctionTypes._void_P0_E0 job) {
    // When startIfNotRunning returns false, the job is skipped without any notice to the caller.
    boolean started = ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).startIfNotRunning(server);
    if (!started) {
      return;
    }
    // finish is called in a finally block, so the lifecycle is released even when the job throws.
    try {
      job.invoke();
    } finally {
      ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).finish(server);
    }
  }

}
