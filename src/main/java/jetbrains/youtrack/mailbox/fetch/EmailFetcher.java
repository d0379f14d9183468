package jetbrains.youtrack.mailbox.fetch;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Reads the folders of a connected mail store. Progress and failures go to the status callback
 * (status, exception or null); isCanceling is asked before each message.
 */
public class EmailFetcher {
  private static final String DEFAULT_FOLDER = "INBOX";
  private final Store store;
  private final _FunctionTypes._void_P2_E0<String, Exception> statusCallback;
  private final _FunctionTypes._return_P0_E0<? extends Boolean> isCanceling;

  public EmailFetcher(Store store, _FunctionTypes._void_P2_E0<String, Exception> statusCallback, _FunctionTypes._return_P0_E0<? extends Boolean> isCanceling) {
    this.store = store;
    this.statusCallback = statusCallback;
    this.isCanceling = isCanceling;
  }

  /**
   * Gives each message of the folder (INBOX when none is named) to the processor, which answers
   * whether it processed it. Unless keepMessages, the folder is opened for writing and the
   * messages flagged deleted are removed when it is closed.
   */
  public void foreachMessage(String folderName, boolean keepMessages, _FunctionTypes._return_P1_E0<Boolean, Message> processor) {
    String name = (folderName == null || folderName.length() == 0 ? DEFAULT_FOLDER : folderName);
    Folder folder = null;
    try {
      folder = store.getFolder(name);
      folder.open((keepMessages ? Folder.READ_ONLY : Folder.READ_WRITE));
      Message[] messages = folder.getMessages();
      statusCallback.invoke("Fetching " + messages.length + " messages from " + name, null);
      int processed = 0;
      for (Message message : messages) {
        if (isCanceling.invoke()) {
          break;
        }
        if (processor.invoke(message)) {
          processed++;
        }
      }
      statusCallback.invoke("Processed " + processed + " of " + messages.length + " messages from " + name, null);
    } catch (MessagingException e) {
      statusCallback.invoke("Can't fetch messages from " + name, e);
    } finally {
      if (folder != null && folder.isOpen()) {
        try {
          folder.close(!(keepMessages));
        } catch (MessagingException e) {
          statusCallback.invoke("Can't close " + name, e);
        }
      }
    }
  }
}
