/*
 * Tests of admin pages against the HTTP server that ProgramTestBase starts, with PageWindow
 * handling login, opening pages and posting widget events as root. Before the tests, a PKCS12 key
 * store with two certificate entries is built in memory, serialized into a Storage entity's blob,
 * and mirrored by one StorageEntry per alias; a second user is made for an access check. One test
 * renames an entry through the page and checks both the entity and the key store read back from
 * the blob. Another uploads logos through the logo dialog and follows the count of PersistentFile
 * entities across refusal, dismiss and submit. The last fetches the wiki help page with no
 * session.
 */
package jetbrains.charisma.main;

import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.request;
import static jetbrains.charisma.main.PageWindow.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.imageio.ImageIO;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin pages of the started program as root uses them: key storages, the application logo
 * and the wiki help.
 */
public class AdminPagesTest extends ProgramTestBase {
  /**
   * A PEM-encoded X.509 certificate, parsed by CertificateFactory and stored under both aliases.
   */
  private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
    + "MIIBODCB3qADAgECAgkAtFfmGzDUTP0wCgYIKoZIzj0EAwIwDzENMAsGA1UEAxME\n"
    + "bWFpbDAgFw0yNjEyMTcxNDA3MTVaGA8yMTI2MTEyMzE0MDcxNVowDzENMAsGA1UE\n"
    + "AxMEbWFpbDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABPpQPHzK4GUTycKdy+0d\n"
    + "9fG8VZyHReKfOXonSVR29a6w5NBfFti1RppHDL4Sk7Ko1HKqymYL2DmTek4lReKh\n"
    + "ch6jITAfMB0GA1UdDgQWBBR7wJGGdKZnchvc6+RzOgkGUIyScjAKBggqhkjOPQQD\n"
    + "AgNJADBGAiEA+6Sk4BhuX7xwaqxIFr168UDpK58UVUrOC9It5dbYsNcCIQDJI2ak\n"
    + "29EKXBbYrcxfGIW663ACUiebqSK8kXB2iQn9WA==\n"
    + "-----END CERTIFICATE-----\n";
  private static final String DIALOG = "SmartAdmin.changeAppLogoDialog";
  private static Entity storage;
  private static Entity mailEntry;

  @BeforeClass
  public static void createData() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // Loading with a null stream and password gives an empty in-memory key store.
    keyStore.load(null, null);
    for (String alias : new String[]{"mail", "backup"}) {
      keyStore.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII))));
    }
    final ByteArrayOutputStream content = new ByteArrayOutputStream();
    // The serialized key store becomes the Storage blob, with the same password set as the
    // entity's "password" property below.
    keyStore.store(content, "secret".toCharArray());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // This user serves only to show that a non-root login gets 403 on the SSL page.
        InitialData.createUser("jane", "secret", "Jane Doe", null);
        TransientSessionImpl session = (TransientSessionImpl) DnqUtils.getCurrentTransientSession();
        storage = session.newEntity("Storage");
        PrimitiveAssociationSemantics.set(storage, "name", "Trusted certificates", String.class);
        PrimitiveAssociationSemantics.set(storage, "password", "secret", String.class);
        PrimitiveAssociationSemantics.set(storage, "trusted", true, Boolean.class);
        PrimitiveAssociationSemantics.setBlob(storage, "content", new ByteArrayInputStream(content.toByteArray()));
        for (String alias : new String[]{"mail", "backup"}) {
          Entity entry = session.newEntity("StorageEntry");
          PrimitiveAssociationSemantics.set(entry, "name", alias, String.class);
          // Each entry joins the storage's "entries" aggregation, with "storage" as its link back.
          AggregationAssociationSemantics.setManyToOne(storage, "entries", "storage", entry);
          // Keeps only the first entry made, which is "mail", since the loop takes "mail" before
          // "backup".
          mailEntry = (mailEntry == null ? entry : mailEntry);
        }
      }
    });
  }

  @Test
  public void keyStoragesListTheirEntriesWhichAdminsRename() throws Exception {
    // The user logged in as jane gets 403 on the page that root can open.
    assertEquals(403, request(server, "GET", "/SslManagement", logIn(server, "jane", "secret")).getResponseCode());
    PageWindow page = rootPage("/SslManagement");
    assertTrue(page.getHtml(), page.getHtml().contains("<h3>Trusted certificates</h3>") && page.getHtml().contains("Certificate alias") && page.getHtml().contains(">mail</a>") && page.getHtml().contains(">backup</a>"));
    // The rename link's event name carries the storage id, and the entry id goes in as the field
    // p0.
    String form = page.event("SmartAdmin.SslManagement.storageContent_" + storage.toIdString() + ".renameLink:click", "p0", mailEntry.toIdString());
    assertTrue(form, form.contains("New certificate alias of mail"));
    String alias = "id_SmartAdmin.SslManagement-alias";
    // The new alias is posted under the input's element id; "BACKUP" is refused even though it
    // differs from "backup" only in case.
    assertTrue(page.event("SmartAdmin.SslManagement.rename:click", alias, "BACKUP").contains("Certificate alias BACKUP is already used."));
    // A blank alias is refused as missing.
    assertTrue(page.event("SmartAdmin.SslManagement.rename:click", alias, " ").contains("Certificate alias is required."));
    // A free alias is accepted, and the answer lists the renamed link.
    assertTrue(page.event("SmartAdmin.SslManagement.rename:click", alias, "imap").contains(">imap</a>"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        assertEquals("imap", PrimitiveAssociationSemantics.get(mailEntry, "name", String.class, null));
        try {
          // The key store read back from the storage's blob must hold the certificate under the
          // new alias, no longer under the old one, and still under backup.
          KeyStore keyStore = ((StorageImpl) DnqUtils.getPersistentClassInstance(storage, "Storage")).getKeyStore(storage);
          assertTrue(keyStore.isCertificateEntry("imap") && !(keyStore.containsAlias("mail")) && keyStore.isCertificateEntry("backup"));
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    });
  }

  @Test
  public void anUploadedLogoIsResizedAndStoredOnOkDeletedOnCancelAndOnlyImagesAreTaken() throws Exception {
    PageWindow page = rootPage("/SslManagement");
    // Opens the logo dialog, whose widgets take the events under the DIALOG prefix.
    page.event("SmartAdmin.changeLogo:click");
    // A non-image upload is refused, and no PersistentFile is kept for it.
    assertTrue(upload(page, "notes.txt", "text/plain", "not an image".getBytes(StandardCharsets.UTF_8)).contains("Selected file is not an image"));
    assertEquals(0, fileCount());
    // A 250 by 50 image, so the stored size below can be checked against it.
    BufferedImage image = new BufferedImage(250, 50, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    // The upload alone already stores one file, before the dialog is confirmed.
    upload(page, "logo.png", "image/png", png.toByteArray());
    assertEquals(1, fileCount());
    // Dismissing the dialog deletes the uploaded file again, back to zero.
    page.event(DIALOG + ".dismiss:click");
    assertEquals(0, fileCount());
    page.event("SmartAdmin.changeLogo:click");
    upload(page, "logo.png", "image/png", png.toByteArray());
    // This time the dialog is submitted, so the upload becomes the application logo.
    page.event(DIALOG + ".submit:click");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity logo = AssociationSemantics.getToOne((Entity) ServiceLocator.getBean("applicationMetaData"), "logo");
        try (InputStream in = PrimitiveAssociationSemantics.getBlob(logo, "content")) {
          BufferedImage stored = ImageIO.read(in);
          // Both sides are halved, 250 by 50 becoming 125 by 25, so the aspect ratio of 5 to 1 is
          // kept.
          assertEquals(125, stored.getWidth());
          assertEquals(25, stored.getHeight());
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    });
    // After submit, only the one stored logo file exists.
    assertEquals(1, fileCount());
    // A freshly opened page shows the logo served from the /_file/ path.
    assertTrue(rootPage("/SslManagement").getHtml().contains("<img src=\"/_file/"));
  }

  @Test
  public void theWikiHelpIsShownInTheHelpLayout() throws Exception {
    // Fetched with no cookie; the checks cover the help layout's container, the template component
    // attribute, and wiki markup rendered as HTML.
    String html = body(server, "/WikiHelpWrapper", null);
    assertTrue(html, html.contains("<div id=\"Help-help\"") && html.contains("tc=\"Help.WikiHelpWrapper\"") && html.contains("<b>bold text</b>"));
  }

  /**
   * Counts every PersistentFile entity in a transaction of its own, so the count sees what earlier
   * requests committed.
   */
  private static int fileCount() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        return QueryOperations.getSize(QueryOperations.queryGetAll("PersistentFile"));
      }
    });
  }

  private static PageWindow rootPage(String path) throws Exception {
    // Each call logs root in again and opens the page in a new window with its own window id.
    return new PageWindow(server, path, logIn(server, "root", "root"));
  }

  // The file input's change event, posted as the client script posts it.
  private static String upload(PageWindow page, String fileName, String contentType, byte[] content) throws Exception {
    // Builds a multipart body with boundary "b": windowId and eventName as plain parts, then the
    // file part named after the input's element id.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String[][] fields = {{"windowId", page.getWindowId()}, {"eventName", DIALOG + ".logoFileInput:change"}};
    for (String[] field : fields) {
      out.write(("--b\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    out.write(("--b\r\nContent-Disposition: form-data; name=\"id_" + DIALOG + "-logoFileInput\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.write(content);
    // The closing boundary ends with "--", which marks the end of the multipart body.
    out.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
    // Posted to the event endpoint with the page's session cookie; the answer body is returned,
    // whether it is a success or an error.
    return body(send(request(server, "POST", "/_event", page.getCookie()), "multipart/form-data; boundary=b", out.toByteArray()));
  }
}
