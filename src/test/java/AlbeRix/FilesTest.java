/*
 * Tests the EXEC procedures that upload local files to sf as attachments, documents and content
 * versions, and that download them again. Results are compared with the records in sf.objects and
 * with the original bytes. makeFiles writes a text file and a random binary, and creates a key
 * pair with keytool. It installs a default TLS context that trusts that certificate, then starts
 * sf's HTTPS listener; stopTls undoes both. Further tests cover folder and temp-table uploads,
 * Lightning mode, base-64 encoding and error messages.
 */
package AlbeRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

/** Files uploaded as attachments, documents and Salesforce Files, and downloaded again. */
public class FilesTest extends StandInFixture
{
    /**
     * A temporary directory holding the input files, the key store and every download folder.
     */
    private static File dir;
    private static File text;
    private static File binary;
    private static HttpsServer tls;
    /**
     * The JVM's default SSL context from before the tests, restored by stopTls.
     */
    private static SSLContext before;
    /**
     * Record ids passed as ObjectId or FolderId in the upload procedures.
     */
    private static final String ACME = "0015g00000AcmeCAAA";
    private static final String SALES = "0015g00000GlobeAAA";
    private static final String FOLDER = "00l5g00000DocsFAAA";

    @BeforeClass
    public static void makeFiles() throws Exception
    {
        dir = Files.createTempDirectory("files").toFile();
        text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "Hello, Salesforce files!\nSecond line.".getBytes(StandardCharsets.UTF_8));
        byte[] bytes = new byte[4096];
        // A fixed seed of 7 gives the same 4096 bytes on every run.
        new Random(7).nextBytes(bytes);
        binary = new File(dir, "logo.png");
        Files.write(binary.toPath(), bytes);

        File keystore = new File(dir, "org.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "org",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        assertEquals(0, keytool.waitFor());
        // the driver trusts the org's certificate through the JDK's default SSL context
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new FileInputStream(keystore), "changeit".toCharArray());
        // A PKIX trust manager built from this store accepts the certificate in it as a trust
        // anchor.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null key managers and a null random source leave those parts at their defaults; only the
        // trust managers change.
        ssl.init(null, tmf.getTrustManagers(), null);
        before = SSLContext.getDefault();
        SSLContext.setDefault(ssl);
        // the driver asks for the files at https on the org's host (port 443)
        tls = SalesforceStandInFiles.listenTls(sf, 443, keystore.getPath(), "changeit".toCharArray());
    }

    @AfterClass
    public static void stopTls()
    {
        // stop(0) closes the listener without waiting for exchanges still running.
        tls.stop(0);
        SSLContext.setDefault(before);
    }

    /**
     * Runs a query and moves to its first row, failing with the SQL as message when the result is
     * empty.
     */
    private static ResultSet exec(Statement st, String sql) throws SQLException
    {
        ResultSet rs = st.executeQuery(sql);
        assertTrue(sql, rs.next());
        return rs;
    }

    @Test
    public void uploadAndDownloadAttachments() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        for (File f : new File[] { text, binary })
        {
            // The returned Id is the new attachment record, looked up in sf's attachment rows.
            String id = exec(st, "EXEC UploadAttachment @ObjectId = '" + ACME + "', @FullPath = '" + f.getPath() + "'").getString("Id");
            Map<String, String> rec = sf.objects.get("attachment").byId(id);
            // Name is the file name and ParentId the given object; ContentType follows the
            // extension, txt as text/plain and png as image/png.
            assertEquals(f.getName() + "|" + ACME + "|" + (f == text ? "text/plain" : "image/png"),
                rec.get("Name") + "|" + rec.get("ParentId") + "|" + rec.get("ContentType"));
            File out = new File(dir, "att-" + f.getName());
            // The download writes into this folder, and FullPath in the result names the written
            // file.
            out.mkdir();
            ResultSet rs = exec(st, "EXEC DownloadAttachment @Id = '" + id + "', @LocalPath = '" + out.getPath() + "'");
            assertEquals("true", rs.getString("Success"));
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(rs.getString("FullPath")).toPath()));
        }
        c.close();
    }

    @Test
    public void uploadAndDownloadDocuments() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        for (File f : new File[] { text, binary })
        {
            // the bytes go up as base-64 text and come back as FileData
            String data = Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
            String id = exec(st, "EXEC UploadDocument @FolderId = '" + FOLDER + "', @Name = '" + f.getName() + "', @Base64Data = '" + data + "', @Description = 'logo'")
                .getString("Id");
            Map<String, String> doc = sf.objects.get("document").byId(id);
            assertEquals(FOLDER + "|logo", doc.get("FolderId") + "|" + doc.get("Description"));
            // With BASE64, the bytes come back as text in FileData instead of being written to a
            // file.
            ResultSet rs = exec(st, "EXEC DownloadDocument @Id = '" + id + "', @Encoding = 'BASE64'");
            assertEquals(id + "|" + f.getName() + "|" + data, rs.getString("FileId") + "|" + rs.getString("FileName") + "|" + rs.getString("FileData"));
        }
        c.close();
    }

    @Test
    public void uploadAndDownloadContentDocuments() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        try
        {
            for (File f : new File[] { text, binary })
            {
                ResultSet rs = exec(st, "EXEC UploadContentDocument @FullPath = '" + f.getPath() + "', @Description = 'from a test'");
                String doc = rs.getString("ContentDocumentId");
                Map<String, String> version = sf.objects.get("contentversion").byId(rs.getString("Id"));
                // Title is the file name up to its first dot, so notes.txt gives notes, while
                // PathOnClient keeps the whole name.
                assertEquals(doc + "|" + f.getName() + "|" + f.getName().substring(0, f.getName().indexOf('.')) + "|from a test",
                    version.get("ContentDocumentId") + "|" + version.get("PathOnClient") + "|" + version.get("Title") + "|" + version.get("Description"));

                File out = new File(dir, "doc-" + f.getName());
                out.mkdir();
                // The download is keyed by the ContentDocumentId, not by the version's Id.
                rs = exec(st, "EXEC DownloadContentDocument @Id = '" + doc + "', @LocalPath = '" + out.getPath() + "'");
                assertEquals("true|" + f.getName(), rs.getString("Success") + "|" + rs.getString("FileName"));
                assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(rs.getString("FullPath")).toPath()));
                rs = exec(st, "EXEC DownloadContentDocument @Id = '" + doc + "', @Encoding = 'BASE64'");
                // The same document downloaded with BASE64 must decode to the original bytes.
                assertArrayEquals(Files.readAllBytes(f.toPath()), Base64.getDecoder().decode(rs.getString("FileData")));
            }
            // a file name without an extension is the title
            File plain = new File(dir, "NOTES");
            Files.write(plain.toPath(), "plain".getBytes(StandardCharsets.UTF_8));
            assertEquals("NOTES", sf.objects.get("contentversion").byId(exec(st, "EXEC UploadContentDocument @FullPath = '" + plain.getPath() + "'").getString("Id")).get("Title"));
        }
        finally
        {
            c.close();
        }
    }

    /** The names and bodies of the object's records made after the given count, sorted. */
    private static String bodies(String object, int from, String nameField, String bodyField)
    {
        // Rows are in creation order, so a sublist from a count taken earlier holds only the
        // records made since. The TreeSet sorts the entries, putting logo.png before notes.txt.
        java.util.List<Map<String, String>> rows = sf.objects.get(object).rows;
        java.util.TreeSet<String> found = new java.util.TreeSet<String>();
        for (Map<String, String> r : rows.subList(from, rows.size()))
            found.add(r.get(nameField) + "=" + r.get(bodyField));
        return found.toString();
    }

    @Test
    public void folderUploads() throws Exception
    {
        File folder = new File(dir, "folder");
        folder.mkdir();
        Files.copy(text.toPath(), new File(folder, text.getName()).toPath());
        Files.copy(binary.toPath(), new File(folder, binary.getName()).toPath());
        // Sorted as bodies returns them: logo.png before notes.txt, each with its bytes as
        // base-64, the form the Body field stores.
        String expected = "[" + binary.getName() + "=" + Base64.getEncoder().encodeToString(Files.readAllBytes(binary.toPath())) + ", "
            + text.getName() + "=" + Base64.getEncoder().encodeToString(Files.readAllBytes(text.toPath())) + "]";
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();

        int before = sf.objects.get("attachment").rows.size();
        ResultSet rs = st.executeQuery("EXEC UploadAttachment @ObjectId = '" + ACME + "', @FolderPath = '" + folder.getPath() + "'");
        // A folder upload returns exactly one row per file, here two.
        assertTrue(rs.next() && rs.next() && !rs.next());
        assertEquals(expected, bodies("attachment", before, "Name", "Body"));

        // the rows of a temp table each name their file and parent
        before = sf.objects.get("attachment").rows.size();
        // Each temporary row names its own parent, so the two files go to different objects.
        st.execute("INSERT INTO Files#TEMP (ObjectId, FullPath) VALUES ('" + ACME + "', '" + text.getPath() + "'), ('" + SALES + "', '"
            + binary.getPath() + "')");
        st.executeQuery("EXEC UploadAttachment @AttachmentTempTable = 'Files#TEMP'");
        // The binary must sit under the second ObjectId and the text under the first.
        assertEquals("[" + binary.getName() + "=" + SALES + ", " + text.getName() + "=" + ACME + "]", bodies("attachment", before, "Name", "ParentId"));

        before = sf.objects.get("document").rows.size();
        rs = st.executeQuery("EXEC UploadDocument @FolderId = '" + FOLDER + "', @FolderPath = '" + folder.getPath() + "'");
        assertTrue(rs.next() && rs.next() && !rs.next());
        assertEquals(expected, bodies("document", before, "Name", "Body"));

        before = sf.objects.get("contentversion").rows.size();
        rs = st.executeQuery("EXEC UploadContentDocument @FolderPath = '" + folder.getPath() + "'");
        assertTrue(rs.next());
        // The first row's ContentDocumentId must be the document of the version that row names.
        assertEquals(sf.objects.get("contentversion").byId(rs.getString("Id")).get("ContentDocumentId"), rs.getString("ContentDocumentId"));
        assertTrue(rs.next() && !rs.next());
        // For content versions the name is PathOnClient and the base-64 bytes are in VersionData.
        assertEquals(expected, bodies("contentversion", before, "PathOnClient", "VersionData"));

        // each document is linked to the ObjectId of its row, or to the one ObjectId of the folder
        int links = sf.objects.get("contentdocumentlink").rows.size();
        before = sf.objects.get("contentversion").rows.size();
        File third = new File(dir, "third.csv");
        Files.write(third.toPath(), "a,b".getBytes(StandardCharsets.UTF_8));
        st.execute("INSERT INTO Docs#TEMP (ObjectId, FullPath) VALUES ('" + ACME + "', '" + text.getPath() + "'), ('0015g00000InitAAAA', '"
            + binary.getPath() + "'), ('0015g00000UmbrAAAA', '" + third.getPath() + "')");
        st.executeQuery("EXEC UploadContentDocument @ContentDocumentTempTable = 'Docs#TEMP'");
        // Pairs each new version's document id with its file name, then replaces each file name by
        // the ObjectId given for it in Docs#TEMP. The result must equal the new links' document id
        // to LinkedEntityId pairs. Both sets are sorted by document id, so they match only if each
        // document is linked to its own row's object.
        assertEquals(bodies("contentversion", before, "ContentDocumentId", "PathOnClient").replace(text.getName(), ACME)
            .replace(binary.getName(), "0015g00000InitAAAA").replace(third.getName(), "0015g00000UmbrAAAA"),
            bodies("contentdocumentlink", links, "ContentDocumentId", "LinkedEntityId"));
        // With @ObjectId, a folder upload still returns one row per file.
        rs = st.executeQuery("EXEC UploadContentDocument @FolderPath = '" + folder.getPath() + "', @ObjectId = '" + ACME + "'");
        assertTrue(rs.next() && rs.next() && !rs.next());
        c.close();
    }

    @Test
    public void lightningAttachments() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        // In Lightning mode the upload returns the Id of a content document link to the object,
        // not of an attachment.
        String link = exec(st, "EXEC UploadAttachment @ObjectId = '" + SALES + "', @FullPath = '" + binary.getPath() + "', @LightningMode = 'true'")
            .getString("Id");
        Map<String, String> rec = sf.objects.get("contentdocumentlink").byId(link);
        assertEquals(SALES, rec.get("LinkedEntityId"));
        // A Lightning download by ObjectId finds the file linked to that object. FileId is its
        // ContentDocumentId, and BASE64 returns the bytes in FileData.
        ResultSet rs = exec(st, "EXEC DownloadAttachment @ObjectId = '" + SALES + "', @LightningMode = 'true', @Encoding = 'BASE64'");
        assertEquals(rec.get("ContentDocumentId"), rs.getString("FileId"));
        assertArrayEquals(Files.readAllBytes(binary.toPath()), Base64.getDecoder().decode(rs.getString("FileData")));
        c.close();
    }

    @Test
    public void encodingAndErrors() throws Exception
    {
        // the file's bytes become the base-64 text of a SOAP Body
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(binary.toPath())),
            new SessionUtil().inflateToString(new CommandContext(), binary.getPath()));

        Connection c = DmlTest.connect(sf, "");
        Statement st = c.createStatement();
        String missing = new File(dir, "missing.txt").getPath();
        // Each case pairs a statement that must fail with a part of the message it must give.
        String[][] cases = {
            { "EXEC UploadAttachment @ObjectId = '" + ACME + "'", "You must specify either the Base64Data and the FileName or the FullPath to the file." },
            { "EXEC UploadAttachment @FullPath = '" + text.getPath() + "'", "The input 'ObjectId' is required." },
            { "EXEC UploadDocument @FolderId = '" + FOLDER + "', @FullPath = '" + missing + "'", "Could not locate the file specified in the FullPath." },
            { "EXEC UploadContentDocument @Title = 'x'", "You must specify either the Base64Data, Title and the FileExtension or the FullPath to the file." },
            { "EXEC DownloadDocument @Id = '0155g00000NoDocAAA'", "No available files were found for the specified inputs." },
            { "EXEC DownloadContentDocument @Id = '0695g00000NoDocAAA'", "No available files were found for the specified inputs." },
            { "EXEC DownloadAttachment @LightningMode = 'true'", "The input 'ObjectId' is required when LightningMode = true." } };
        for (String[] t : cases)
        {
            try
            {
                st.execute(t[0]);
                // Reaching fail means the statement ran without the expected error.
                fail(t[0]);
            }
            catch (SQLException e)
            {
                assertTrue(t[0] + ": " + e.getMessage(), e.getMessage().contains(t[1]));
            }
        }
        c.close();
    }
}
