/*
 * Implements the server side of one MySQL text-protocol connection over an in-memory byte buffer.
 * write appends raw client bytes, and each flush first sends the greeting, then cuts complete
 * packets from the buffer and routes them to login until authentication succeeds, then to command.
 * Queries are matched with regular expressions: SHOW forms are rewritten as SELECTs and answered
 * from the row vectors of the session options' database providers. Every reply goes out through
 * send, which numbers packets with the shared sequence counter. setOptions must be called before
 * the first flush, because the greeting reads the SSL flag and the variables table.
 */
package AlbeRix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One MySQL client session of a MySqlServer: receives the client's bytes and answers them.
 * Speaks the MySQL 4.1 protocol: handshake v10 with mysql_native_password, then COM_QUERY
 * (text result sets over the server's databases), COM_INIT_DB, COM_PING and COM_QUIT.
 */
public class MySqlSession implements SessionHandler {
    /**
     * The low 16 bits go in the greeting's lower capability field and the high 16 bits in the
     * upper field; bit 0x800 is added only when SSL is on, and login tests that same bit to spot
     * an SSLRequest.
     */
    private static final int CAPABILITIES = 0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x2000 | 0x8000 | 0x80000;
    /**
     * Groups: 1 select list, 2 optional database, 3 table, 4 WHERE text, 5 ORDER BY column, 6 ASC
     * or DESC, 7 LIMIT count; e.g. "SELECT a FROM db.t WHERE x='1' ORDER BY a DESC LIMIT 5" gives
     * a, db, t, x='1', a, DESC, 5.
     */
    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*SELECT\\s+(.+?)(?:\\s+FROM\\s+(?:`?(\\w+)`?\\.)?`?(\\w+)`?(?:\\s+WHERE\\s+(.+?))?)?"
            + "(?:\\s+ORDER\\s+BY\\s+`?(\\w+)`?(?:\\s+(ASC|DESC))?)?(?:\\s+LIMIT\\s+(\\d+))?\\s*;?\\s*");
    /**
     * One select item: group 1 is the expression, group 2 the optional AS alias.
     */
    private static final Pattern ITEM = Pattern.compile("(?is)\\s*(.+?)(?:\\s+AS\\s+`?(\\w+)`?)?\\s*");
    /**
     * Only column = 'literal' is accepted as a condition; the literal may not contain a quote.
     */
    private static final Pattern CONDITION = Pattern.compile("(?is)\\s*`?(\\w+)`?\\s*=\\s*'([^']*)'\\s*");
    private static final Pattern SHOW = Pattern.compile("(?is)\\s*SHOW\\s+(?:(?:FULL|GLOBAL|SESSION)\\s+)*(\\w+)\\s*;?\\s*");

    private MySqlServer server;
    String id;
    private UserManager userManager;
    private ProviderRegistry providers;
    private SessionOptions options;
    String user = "";
    String database = "";
    /**
     * Null until the greeting is sent, so flush uses it to tell a new connection from one already
     * greeted.
     */
    private byte[] salt;
    private boolean authenticated;
    /**
     * Sequence id of the next packet sent; each received packet sets it to the client's id plus
     * one.
     */
    private int sequence;
    /**
     * Received bytes not yet consumed, which may end in a partial packet.
     */
    private ByteArrayOutputStream input = new ByteArrayOutputStream();

    public MySqlSession(MySqlServer server, String id, UserManager userManager, ProviderRegistry providers) {
        this.server = server;
        this.id = id;
        this.userManager = userManager;
        this.providers = providers;
    }

    public void setOptions(SessionOptions options) {
        this.options = options;
    }

    /** Takes bytes received from the client (MySQL wire protocol); flush answers them. */
    public void write(byte[] b, int offset, int len) {
        input.write(b, offset, len);
    }

    /** Greets a new client, then answers every complete packet received. */
    public void flush() {
        // The first flush only greets; whatever the client has sent is left in input for later
        // flushes.
        if (salt == null) {
            greet();
            return;
        }
        byte[] buf = input.toByteArray();
        while (buf.length >= 4) {
            // The 3-byte little-endian payload length; e.g. header bytes 05 00 00 00 need at least
            // 9 buffered bytes before the packet is taken.
            int len = (buf[0] & 255) | (buf[1] & 255) << 8 | (buf[2] & 255) << 16;
            if (buf.length - 4 < len) {
                // An incomplete packet stays in input until more bytes arrive.
                break;
            }
            sequence = buf[3] + 1;
            byte[] packet = Arrays.copyOfRange(buf, 4, 4 + len);
            // input keeps the bytes after the packet (after an SSLRequest, the TLS side takes them)
            input.reset();
            input.write(buf, 4 + len, buf.length - 4 - len);
            if (authenticated) {
                command(packet);
            } else {
                login(packet);
            }
            // login or command may change input (startTls empties it), so the buffer is read again
            // before the next pass.
            buf = input.toByteArray();
        }
    }

    private void greet() {
        SecureRandom random = new SecureRandom();
        salt = new byte[20];
        for (int i = 0; i < salt.length; i++) {
            // Values fall in 33..126, so no salt byte is zero.
            salt[i] = (byte) (33 + random.nextInt(94));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(10);
        zeroEnded(out, variable("version"));
        // The numeric session id is sent as the 4-byte connection id, low half then high half, so
        // id must parse as an integer.
        int2(out, Integer.parseInt(id));
        int2(out, Integer.parseInt(id) >>> 16);
        // The 20-byte salt is split as the handshake format needs: 8 bytes here, 12 after the
        // reserved bytes.
        out.write(salt, 0, 8);
        out.write(0);
        int2(out, CAPABILITIES | (options.useSsl ? 0x800 : 0));
        // Then a one-byte character set, a two-byte status and the upper capability bits.
        out.write(255);
        int2(out, 2);
        int2(out, CAPABILITIES >>> 16);
        // Length of the auth data: 20 salt bytes plus the terminating zero.
        out.write(21);
        out.write(new byte[10], 0, 10);
        out.write(salt, 8, 12);
        out.write(0);
        zeroEnded(out, "mysql_native_password");
        // The greeting starts a new packet sequence at zero.
        sequence = 0;
        send(out);
    }

    /** Checks the HandshakeResponse41 against the user manager's password. */
    private void login(byte[] p) {
        // Only the lower two capability bytes are read, which hold both the SSL bit and the bit
        // that gates the database name.
        int caps = (p[0] & 255) | (p[1] & 255) << 8;
        // An SSLRequest carries only the 32 fixed bytes (capabilities, max packet size, character
        // set, filler) with no user name.
        if (p.length == 32 && (caps & 0x800) != 0 && options.useSsl) {
            // SSLRequest: the rest of the login comes over TLS
            try {
                // input already holds only the bytes after this packet, so they are handed to the
                // TLS side and dropped here; the next HandshakeResponse then arrives as a fresh
                // packet.
                options.connector.startTls(id, input.toByteArray());
                input.reset();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            return;
        }
        // User name starts after the 32 fixed bytes; skipping its UTF-8 length plus one steps over
        // its zero terminator.
        int pos = 32;
        user = zeroEnded(p, pos);
        pos += user.getBytes(StandardCharsets.UTF_8).length + 1;
        // The auth response is one length byte followed by that many bytes.
        int authLen = p[pos] & 255;
        byte[] auth = Arrays.copyOfRange(p, pos + 1, pos + 1 + authLen);
        pos += 1 + authLen;
        String password = userManager.get(user);
        // An unknown user and a wrong password give the same 1045 error, and the connection is
        // closed.
        if (password == null || !Arrays.equals(auth, scramble(password))) {
            error(1045, "28000", "Access denied for user '" + user + "'@'%' (using password: " + (authLen > 0 ? "YES" : "NO") + ")");
            options.connector.close(id);
            return;
        }
        authenticated = true;
        // The database name is read only when the client set bit 8 and a non-empty name follows;
        // useDatabase then sends the OK or the 1049 error in place of the plain OK.
        if ((caps & 8) != 0 && pos < p.length && zeroEnded(p, pos).length() > 0) {
            useDatabase(zeroEnded(p, pos));
        } else {
            ok();
        }
    }

    /** SHA1(password) XOR SHA1(salt + SHA1(SHA1(password))); empty for no password. */
    private byte[] scramble(String password) {
        // An empty password must match an empty auth response, that is a length byte of zero.
        if (password.length() == 0) {
            return new byte[0];
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] stage1 = sha.digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] stage2 = sha.digest(stage1);
            // Each digest call resets the MessageDigest, so update followed by digest(stage2)
            // hashes salt then stage2.
            sha.update(salt);
            byte[] result = sha.digest(stage2);
            for (int i = 0; i < result.length; i++) {
                result[i] ^= stage1[i];
            }
            return result;
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void command(byte[] p) {
        // The first byte is the command code; the rest, as UTF-8, is the argument (database name
        // or SQL text).
        String arg = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
        switch (p[0]) {
        case 1:
            // Quit closes without sending a reply.
            options.connector.close(id);
            break;
        case 2:
            useDatabase(arg);
            break;
        case 3:
            query(arg);
            break;
        case 14:
            ok();
            break;
        default:
            error(1047, "08S01", "Unknown command");
        }
    }

    private void useDatabase(String name) {
        DatabaseEntry db = options.databases.get(name);
        if (db == null) {
            error(1049, "42000", "Unknown database '" + name + "'");
        } else {
            database = db.getName();
            ok();
        }
    }

    private void query(String sql) {
        // Block comments are removed first so commented hints before SELECT or SHOW do not break
        // the patterns.
        sql = sql.replaceAll("(?s)/\\*.*?\\*/", "").trim();
        Matcher m = SHOW.matcher(sql);
        if (m.matches()) {
            String name = m.group(1).toUpperCase();
            // SHOW VARIABLES and SHOW STATUS map to the GLOBAL_ tables; e.g. "SHOW SESSION STATUS"
            // becomes SELECT * FROM INFORMATION_SCHEMA.GLOBAL_STATUS.
            name = name.equals("VARIABLES") || name.equals("STATUS") ? "GLOBAL_" + name : name;
            sql = name.equals("DATABASES") ? "SELECT SCHEMA_NAME AS `Database` FROM INFORMATION_SCHEMA.SCHEMATA"
                    // the current database's TABLES (1046 when none is selected)
                    : name.equals("TABLES") ? "SELECT TABLE_NAME AS Tables_in_" + database + " FROM TABLES WHERE TABLE_SCHEMA = '" + database + "'"
                    : "SELECT * FROM INFORMATION_SCHEMA." + name;
        }
        // SET statements are acknowledged with OK and have no other effect.
        if (sql.toUpperCase().startsWith("SET ")) {
            ok();
        } else if (sql.toUpperCase().startsWith("USE ")) {
            useDatabase(sql.substring(4).replaceAll("[`;\\s]", ""));
        } else if ((m = SELECT.matcher(sql)).matches()) {
            // No FROM clause matched, so the items are evaluated as values.
            if (m.group(3) == null) {
                selectValues(m.group(1), m.group(7));
            } else {
                // An unqualified table is looked up in the current database, which may be empty
                // and then gives 1046.
                select(m.group(1), m.group(2) == null ? database : m.group(2), m.group(3), m.group(4), m.group(5),
                        "DESC".equalsIgnoreCase(m.group(6)), m.group(7));
            }
        } else {
            error(1064, "42000", "You have an error in your SQL syntax near '" + sql + "'");
        }
    }

    /** SELECT without FROM: variables, literals and the session functions. */
    private void selectValues(String list, String limit) {
        // Items are split on every comma, so each item is one expression.
        String[] items = list.split(",");
        String[] names = new String[items.length];
        String[] row = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            Matcher m = ITEM.matcher(items[i]);
            m.matches();
            String expr = m.group(1);
            String upper = expr.toUpperCase();
            // Without an alias the column is named by the expression text as written.
            names[i] = m.group(2) != null ? m.group(2) : expr;
            if (expr.startsWith("@@")) {
                // "@@session.version" and "@@VERSION" both look up version; an unknown variable
                // yields a NULL value.
                row[i] = variable(expr.replaceFirst("(?i)@@(session\\.|global\\.)?", ""));
            } else if (expr.matches("'[^']*'|-?\\d+(\\.\\d+)?")) {
                // Quoted strings lose their quotes; numbers are sent as written.
                row[i] = expr.replace("'", "");
            } else if (upper.equals("DATABASE()")) {
                // With no database selected, DATABASE() is sent as NULL.
                row[i] = database.length() == 0 ? null : database;
            } else if (upper.equals("VERSION()")) {
                row[i] = variable("version");
            } else if (upper.equals("USER()") || upper.equals("CURRENT_USER()")) {
                row[i] = user + "@%";
            } else if (upper.equals("CONNECTION_ID()")) {
                row[i] = id;
            } else {
                // One unknown item aborts the whole statement with an error instead of a result.
                error(1054, "42S22", "Unknown column '" + expr + "' in 'field list'");
                return;
            }
        }
        Vector<String[]> rows = new Vector<String[]>();
        rows.add(names);
        rows.add(row);
        resultSet(limit(rows, limit), "", "");
    }

    /**
     * SELECT columns FROM a table of a database, with equality conditions joined by AND, ordered by
     * one result column.
     */
    private void select(String list, String dbName, String table, String where, String order, final boolean descending, String limit) {
        if (dbName.length() == 0) {
            error(1046, "3D000", "No database selected");
            return;
        }
        DatabaseEntry db = options.databases.get(dbName);
        // Provider tables are keyed by upper-case name, so table names match case-insensitively.
        BaseProvider provider = db == null ? null : (BaseProvider) db.getTables().get(table.toUpperCase());
        if (provider == null) {
            error(1146, "42S02", "Table '" + dbName + "." + table + "' doesn't exist");
            return;
        }
        Vector<String[]> all = provider.rows(table.toUpperCase());
        // Row 0 of a provider's rows is the column header; data rows follow.
        String[] header = all.elementAt(0);
        String[] items = list.trim().equals("*") ? header : list.split(",");
        int[] columns = new int[items.length];
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            Matcher m = ITEM.matcher(items[i]);
            m.matches();
            columns[i] = column(header, m.group(1));
            if (columns[i] < 0) {
                error(1054, "42S22", "Unknown column '" + m.group(1) + "' in 'field list'");
                return;
            }
            names[i] = m.group(2) != null ? m.group(2) : header[columns[i]];
        }
        // Conditions are joined only by AND; all must hold for a row to be kept.
        String[] conditions = where == null ? new String[0] : where.split("(?i)\\s+AND\\s+");
        Vector<String[]> rows = new Vector<String[]>();
        rows.add(names);
        for (int r = 1; r < all.size(); r++) {
            String[] row = all.elementAt(r);
            boolean match = true;
            for (int c = 0; c < conditions.length && match; c++) {
                Matcher m = CONDITION.matcher(conditions[c]);
                if (!m.matches() || column(header, m.group(1)) < 0) {
                    error(1064, "42000", "You have an error in your SQL syntax near '" + conditions[c] + "'");
                    return;
                }
                // Values compare case-insensitively; a NULL cell never matches.
                match = m.group(2).equalsIgnoreCase(row[column(header, m.group(1))]);
            }
            if (match) {
                String[] out = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    out[i] = row[columns[i]];
                }
                rows.add(out);
            }
        }
        if (order != null) {
            // ORDER BY refers to the result names, so an alias can be used but an unselected
            // column cannot.
            final int by = column(names, order);
            if (by < 0) {
                error(1054, "42S22", "Unknown column '" + order + "' in 'order clause'");
                return;
            }
            // Only the sublist after the header is sorted; NULLs come first ascending and last
            // descending.
            Collections.sort(rows.subList(1, rows.size()), new Comparator<String[]>() {
                public int compare(String[] a, String[] b) {
                    int c = a[by] == null ? (b[by] == null ? 0 : -1) : b[by] == null ? 1 : a[by].compareToIgnoreCase(b[by]);
                    return descending ? -c : c;
                }
            });
        }
        resultSet(limit(rows, limit), db.getName(), table);
    }

    /** The column names and at most limit rows (all when limit is null). */
    private static Vector<String[]> limit(Vector<String[]> rows, String limit) {
        if (limit != null) {
            // The header counts as one row, hence the 1 +; e.g. 10 data rows with LIMIT 3 keep 4
            // entries, and LIMIT 0 leaves only the header.
            rows.setSize(Math.min(rows.size(), 1 + Integer.parseInt(limit)));
        }
        return rows;
    }

    private static int column(String[] header, String name) {
        // Backticks and spaces are removed before the lookup; callers treat a negative result as
        // no such column.
        return StringUtil.indexOf(header, name.replace("`", "").trim());
    }

    private String variable(String name) {
        // Variables come from INFORMATION_SCHEMA's GLOBAL_VARIABLES rows: name in column 0, value
        // in column 1, matched case-insensitively, null when absent.
        Vector<String[]> rows = ((BaseProvider) options.databases.get(DatabaseEntry.INFORMATION_SCHEMA).getTables()
                .get("GLOBAL_VARIABLES")).rows("GLOBAL_VARIABLES");
        for (int i = 1; i < rows.size(); i++) {
            if (rows.elementAt(i)[0].equalsIgnoreCase(name)) {
                return rows.elementAt(i)[1];
            }
        }
        return null;
    }

    /** Column count, column definitions, EOF, text rows, EOF. */
    private void resultSet(Vector<String[]> rows, String schema, String table) {
        String[] names = rows.elementAt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The column count is written as a single byte, which is the length encoding for counts
        // below 251.
        out.write(names.length);
        send(out);
        for (int i = 0; i < names.length; i++) {
            out = new ByteArrayOutputStream();
            // Catalog, schema, table, original table, name, original name; table and original name
            // repeat the given values.
            String[] texts = { "def", schema, table, table, names[i], names[i] };
            for (int t = 0; t < texts.length; t++) {
                lengthPrefixed(out, texts[t]);
            }
            // 0x0c is the length of the fixed part that follows: character set, a 4-byte column
            // length of 1024 (written as two int2), type code, and five zero bytes for flags,
            // decimals and filler.
            out.write(0x0c);
            int2(out, 255);
            int2(out, 1024);
            int2(out, 0);
            out.write(0xfd);
            out.write(new byte[5], 0, 5);
            send(out);
        }
        eof();
        for (int r = 1; r < rows.size(); r++) {
            out = new ByteArrayOutputStream();
            for (int i = 0; i < names.length; i++) {
                if (rows.elementAt(r)[i] == null) {
                    // A NULL cell is the single byte 0xfb instead of a length-prefixed string.
                    out.write(0xfb);
                } else {
                    lengthPrefixed(out, rows.elementAt(r)[i]);
                }
            }
            send(out);
        }
        eof();
    }

    private void ok() {
        // Header 0, zero affected rows, zero insert id, two status bytes with value 2, zero
        // warnings.
        send(new byte[] { 0, 0, 0, 2, 0, 0, 0 });
    }

    private void eof() {
        send(new byte[] { (byte) 0xfe, 0, 0, 2, 0 });
    }

    private void error(int code, String state, String message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header 0xff, two-byte code, then '#' with the five-character SQL state directly before
        // the message.
        out.write(0xff);
        int2(out, code);
        byte[] text = ("#" + state + message).getBytes(StandardCharsets.UTF_8);
        out.write(text, 0, text.length);
        send(out);
    }

    private void send(ByteArrayOutputStream out) {
        send(out.toByteArray());
    }

    /** Sends one packet: 3-byte length, sequence id, payload. */
    private void send(byte[] payload) {
        byte[] packet = new byte[payload.length + 4];
        packet[0] = (byte) payload.length;
        packet[1] = (byte) (payload.length >> 8);
        packet[2] = (byte) (payload.length >> 16);
        // Packets of one reply count up from the client's sequence plus one; the counter wraps in
        // the single byte.
        packet[3] = (byte) sequence++;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        try {
            options.connector.send(id, packet, 0, packet.length);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void int2(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps the low 8 bits, so this writes the value
        // little-endian; e.g. 1024 gives 00 04.
        out.write(value);
        out.write(value >> 8);
    }

    private static void zeroEnded(ByteArrayOutputStream out, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        out.write(0);
    }

    private static String zeroEnded(byte[] p, int pos) {
        int end = pos;
        // Reads to the first zero or the end of the packet, so a missing terminator still yields
        // the rest.
        while (end < p.length && p[end] != 0) {
            end++;
        }
        return new String(p, pos, end - pos, StandardCharsets.UTF_8);
    }

    /** A length-encoded string (strings under 64 KB). */
    private static void lengthPrefixed(ByteArrayOutputStream out, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        if (b.length < 251) {
            out.write(b.length);
        } else {
            // 0xfc means a two-byte length follows, so strings up to 65535 bytes fit.
            out.write(0xfc);
            int2(out, b.length);
        }
        out.write(b, 0, b.length);
    }
}
