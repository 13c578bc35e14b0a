import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Database bridge over a JDBC address.
 *
 * <p>One JSON object on standard input, one JSON object on standard output.</p>
 *
 * <p>Properties honoured: url, sql, timeout_ms (also bounds the driver's login timeout),
 * max_rows, read_only (default true), offset for pagination, dry_run (roll back and report
 * "affected" without committing), params for bound values (never interpolated text), and
 * explore for browsing the schema. Statements run with auto-commit OFF; read-only runs and
 * dry runs are always rolled back. Writes run when read_only is false and ARE committed on
 * success, reporting the affected-row count.</p>
 */
public final class KbcdJdbc {

    /** Longest any single text value may be (characters). */
    private static final int MAX_TEXT = 10_000;
    /** Total budget for one answer (characters, rough). */
    private static final int MAX_ANSWER_CHARS = 900_000;

    /** Failure with a mechanical code, reported as the answer's code. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A database action whose failure must not itself surface (run inside {@link #quietly}). */
    interface Step {
        void run() throws Exception;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            String json = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
            Object parsed = Json.parse(json);
            if (!(parsed instanceof Map)) {
                throw new Fail("invalid_request", "request must be a JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) parsed;
            Object value = run(request);
            out.put("ok", true);
            out.put("output", value);
        } catch (Fail f) {
            fail(out, f.code, f.getMessage());
        } catch (SQLTimeoutException t) {
            // This catch must come before SQLException because SQLTimeoutException is a subclass
            // of it.
            fail(out, "timeout", "the database did not answer in time");
        } catch (SQLException e) {
            // SQLState 08* is connection failure by standard. The message is forwarded (trimmed).
            String state = e.getSQLState() == null ? "" : e.getSQLState();
            String code = state.startsWith("08") ? "unreachable" : "failed";
            fail(out, code, clean(e.getMessage()));
        } catch (Throwable t) {
            fail(out, "failed", clean(String.valueOf(t)));
        }
        // Single write to real stdout, deliberately without a trailing newline.
        PrintStream stdout = new PrintStream(System.out, false, StandardCharsets.UTF_8);
        stdout.print(Json.write(out));
        stdout.flush();
    }

    private static void fail(Map<String, Object> out, String code, String message) {
        // Anything already placed under "ok" or "output" is dropped, so a failed answer carries
        // only ok, code and message.
        out.clear();
        out.put("ok", false);
        out.put("code", code);
        out.put("message", message);
    }

    private static String clean(String s) {
        if (s == null) {
            s = "";
        }
        // Whitespace runs, line breaks included, collapse to a single space, and the result is
        // capped at 500 characters plus "…".
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > 500 ? s.substring(0, 500) + "…" : s;
    }

    // ===================================================================================
    // The query
    // ===================================================================================

    @SuppressWarnings("unchecked")
    private static Object run(Map<String, Object> r) throws Exception {
        String url = text(r, "url");
        String sql = text(r, "sql");
        Map<String, Object> explore = r.get("explore") instanceof Map ? (Map<String, Object>) r.get("explore") : null;
        if (url == null || !url.startsWith("jdbc:")) {
            throw new Fail("invalid_request", "url must be a jdbc: address");
        }
        boolean isExplore = explore != null;
        if (!isExplore && (sql == null || sql.isBlank())) {
            throw new Fail("invalid_request", "sql is missing");
        }

        // timeout_ms is clamped to 1000..60000 before any use. A value of 0, a negative value or a
        // missing key never reaches the driver as "no limit".
        long timeoutMs = Math.max(1000, Math.min(number(r, "timeout_ms", 10_000), 60_000));
        // Effective timeout in whole seconds for both execution (setQueryTimeout) and login
        // (DriverManager.setLoginTimeout). The request is clamped to at least one second, so
        // the timeout is never zero.
        int timeoutSec = (int) Math.max(1, timeoutMs / 1000);
        int maxRows = (int) Math.max(1, Math.min(number(r, "max_rows", 200), 5_000));
        // Only a JSON false turns writes on. A missing key, null, the string "false" or 0 all stay
        // read-only.
        boolean readOnly = !Boolean.FALSE.equals(r.get("read_only")); // default true
        // Only a JSON true counts. Any other value runs the statement for real when writes are
        // allowed.
        boolean dryRun = Boolean.TRUE.equals(r.get("dry_run"));
        int offset = (int) Math.max(0, Math.min(number(r, "offset", 0), 50_000));
        // A params value that is not a JSON array binds nothing rather than failing.
        List<Object> params = r.get("params") instanceof List ? (List<Object>) r.get("params") : List.of();

        // Registered drivers only. This is an identifier scheme (jdbc:postgresql:, jdbc:sqlite:)
        // — nothing is imported or instantiated from it.
        try {
            // getDriver throws when no registered driver accepts the URL, which gives a clearer
            // code than a failed connect.
            DriverManager.getDriver(url);
        } catch (SQLException noDriver) {
            throw new Fail("driver_missing", "no JDBC driver for this address is installed on the device");
        }

        Properties props = new Properties();
        String user = text(r, "username");
        String pass = text(r, "password");
        if (user != null) {
            props.setProperty("user", user);
        }
        if (pass != null) {
            props.setProperty("password", pass);
        }
        // Bound, don't hang: login timeout from the request, query timeout per statement.
        DriverManager.setLoginTimeout(Math.min(timeoutSec, 15));
        // On postgres, text parameters are sent untyped (stringtype=unspecified) so the server
        // infers their type from the column. Only for postgres URLs; an explicit URL value
        // still wins.
        if (url.startsWith("jdbc:postgresql:") && !url.contains("stringtype=")) {
            props.setProperty("stringtype", "unspecified");
        }
        try (Connection conn = DriverManager.getConnection(url, props)) {
            if (isExplore) {
                // Exploration is read-only by construction (DatabaseMetaData + fixed shapes). A
                // sampling SELECT is still protected by read-only + always-rollback, same as a query.
                quietly(() -> conn.setReadOnly(true));
                quietly(() -> conn.setAutoCommit(false));
                // Only "sample" runs a statement. "tables" and "columns" read metadata alone, so
                // they are allowed even on a connection that stays in auto-commit.
                if ("sample".equals(text(explore, "kind")) && conn.getAutoCommit()) {
                    throw new Fail("refused",
                        "this database connection cannot be kept read-only (it commits every statement at once)");
                }
                try {
                    return Explore.run(conn, explore, timeoutSec);
                } finally {
                    quietly(conn::rollback); // always discard anything, exploration mutates nothing
                }
            }
            quietly(() -> conn.setReadOnly(readOnly));
            quietly(() -> conn.setAutoCommit(false));
            // Read-only and dry runs depend on the final rollback: a connection that commits
            // every statement at once cannot honour them, so refuse instead.
            if ((readOnly || dryRun) && conn.getAutoCommit()) {
                throw new Fail("refused",
                    "this database connection cannot be kept read-only (it commits every statement at once)");
            }
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                quietly(() -> stmt.setQueryTimeout(timeoutSec));
                // offset + max_rows + 1: the skipped rows, the requested rows, and one extra row
                // that reveals truncation.
                quietly(() -> stmt.setMaxRows(offset + maxRows + 1));
                bind(stmt, params);
                // execute() is true when the first result is a cursor and false when it is an
                // update count.
                boolean hasResult = stmt.execute();
                Object out = hasResult
                    ? rows(skip(stmt.getResultSet(), offset), maxRows)
                    : affected(stmt);
                // A dry run reports the same "affected" count; the flag makes clear nothing was kept.
                if (dryRun && out instanceof Map) {
                    ((Map<String, Object>) out).put("dry_run", true);
                }
                if (readOnly || dryRun) {
                    quietly(conn::rollback);
                } else {
                    // Reached only when read_only is exactly false and dry_run is not true. A
                    // commit failure falls into the catch below.
                    conn.commit();
                }
                return out;
            } catch (Exception e) {
                // Any failure rolls back before it propagates, including a "too_large" Fail from
                // rows() and a failed commit. Rethrowing keeps the exception's type, so main still
                // picks the right answer code.
                quietly(conn::rollback);
                throw e;
            }
        }
    }

    // ===================================================================================
    // Values in, rows out
    // ===================================================================================

    private static void bind(PreparedStatement stmt, List<Object> params) throws Exception {
        // Only the types this file's JSON reader produces are accepted. A nested object or array
        // is refused before execution. JDBC positions are 1-based.
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            int at = i + 1;
            if (p == null) {
                stmt.setObject(at, null);
            } else if (p instanceof Boolean) {
                stmt.setBoolean(at, (Boolean) p);
            } else if (p instanceof Long) {
                stmt.setLong(at, (Long) p);
            } else if (p instanceof Double) {
                stmt.setDouble(at, (Double) p);
            } else if (p instanceof String) {
                stmt.setString(at, (String) p);
            } else {
                throw new Fail("invalid_request", "parameters must be text, numbers, true/false or null");
            }
        }
    }

    /**
     * Fast-forward a cursor past {@code skip} rows (pagination by offset). Stops early if the
     * set runs out — the caller gets an empty result rather than an error.
     */
    private static ResultSet skip(ResultSet rs, int skip) throws SQLException {
        // If fewer than skip rows exist, the cursor is left past the end, and rows() then sees
        // next() return false at once.
        for (int n = 0; n < skip; n++) {
            if (!rs.next()) {
                break;
            }
        }
        return rs;
    }

    private static Object affected(PreparedStatement stmt) throws SQLException {
        Map<String, Object> out = new LinkedHashMap<>();
        // getUpdateCount() is -1 when the driver has no count, which is reported as 0.
        out.put("affected", (long) Math.max(0, stmt.getUpdateCount()));
        return out;
    }

    /**
     * Column names are the labels, so an alias given with AS shows instead of the base column
     * name. The cursor must be positioned before the first wanted row, because each loop pass
     * calls next().
     */
    static Object rows(ResultSet rs, int maxRows) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        int cols = meta.getColumnCount();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= cols; i++) {
            columns.add(meta.getColumnLabel(i));
        }
        List<List<Object>> rows = new ArrayList<>();
        boolean truncated = false;
        long remaining = MAX_ANSWER_CHARS;
        while (rs.next()) {
            // The row after the last wanted one is read only to set truncated. It is never
            // converted or costed.
            if (rows.size() == maxRows) {
                truncated = true;
                break;
            }
            List<Object> row = new ArrayList<>(cols);
            for (int i = 1; i <= cols; i++) {
                Object v = value(rs.getObject(i));
                // Strings are costed by their length plus their two quotes, and every other value
                // at a flat 12. A row of "abc", 42 and null costs 5 + 12 + 12 = 29 of the 900000
                // budget.
                int cost = v instanceof String ? ((String) v).length() + 2 : 12;
                remaining -= cost;
                row.add(v);
            }
            // The budget is checked once per complete row, so the last row may overshoot before
            // the whole answer fails. Nothing is cut short and returned.
            if (remaining < 0) {
                throw new Fail("too_large", "the result is larger than the bridge passes on; narrow the query or lower max_rows");
            }
            rows.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("columns", columns);
        out.put("rows", rows);
        out.put("row_count", (long) rows.size());
        out.put("truncated", truncated);
        return out;
    }

    /** One driver value as JSON data: numbers and booleans stay typed, the rest text. */
    private static Object value(Object v) throws Exception {
        if (v == null || v instanceof Boolean) {
            return v;
        }
        // All integral widths are widened to long so the writer sees a single integer type.
        if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        // Exact decimals leave as text, so no digits are lost to a double.
        if (v instanceof BigDecimal) {
            // plainString, not toString: toString can print exponents ("1.0E+2").
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof BigInteger) {
            return v.toString();
        }
        if (v instanceof Float || v instanceof Double) {
            double d = ((Number) v).doubleValue();
            // NaN / ±Infinity are not valid JSON — the serializer would write the bare words,
            // a document every strict JSON reader rejects. Pass them as the text they are.
            return Double.isFinite(d) ? d : String.valueOf(d);
        }
        // Temporal values are written in ISO-8601 local form with no zone or offset.
        if (v instanceof Timestamp) {
            return ((Timestamp) v).toLocalDateTime().toString();
        }
        if (v instanceof Date) {
            return ((Date) v).toLocalDate().toString();
        }
        if (v instanceof Time) {
            return ((Time) v).toLocalTime().toString();
        }
        // Binary content is never sent; only its size is.
        if (v instanceof byte[]) {
            return "<binary, " + ((byte[]) v).length + " bytes>";
        }
        if (v instanceof Blob) {
            return "<binary, " + ((Blob) v).length() + " bytes>";
        }
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            long len = clob.length();
            // getSubString is 1-based. At most MAX_TEXT characters are read, so a 12000-character
            // CLOB becomes 10000 characters plus "…".
            String head = clob.getSubString(1, (int) Math.min(len, MAX_TEXT));
            return len > MAX_TEXT ? head + "…" : head;
        }
        // Trailing whitespace is stripped first, which removes the padding of fixed-width
        // character columns before the length cap applies.
        String s = String.valueOf(v).stripTrailing();
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) + "…" : s;
    }

    /** Run a driver action whose failure must not itself surface (timeouts, after-the-fact). */
    static void quietly(Step s) {
        try {
            s.run();
        } catch (Exception ignored) {
            // This only means the driver did not accept it.
        }
    }

    static String text(Map<String, Object> r, String key) {
        Object v = r.get(key);
        // An empty string counts as absent, so an empty password or username is never sent as a
        // property.
        return (v instanceof String && !((String) v).isEmpty()) ? (String) v : null;
    }

    static long number(Map<String, Object> r, String key, long fallback) {
        Object v = r.get(key);
        // Fractional numbers are truncated toward zero, so max_rows 2.9 becomes 2.
        return v instanceof Number ? ((Number) v).longValue() : fallback;
    }

    // ===================================================================================
    // Exploration (schema browsing) — DatabaseMetaData, read-only, one sampling SELECT
    // ===================================================================================

    /** Browse a database's structure via {@link DatabaseMetaData}; the caller is read-only and rolled back. */
    static final class Explore {
        private static final int MAX_TABLES = 500;
        private static final int MAX_COLUMNS = 400;
        private static final int MAX_SAMPLE_ROWS = 10;

        /**
         * System/catalog objects a person exploring a schema never wants: server catalogs and
         * SQL Server bookkeeping schemas (by schema), SQLite's and Access's internal tables
         * (by name).
         */
        private static boolean system(String schema, String table) {
            // Matching is on lowercase names. Any schema starting with "db_" and any table
            // starting with "sqlite_" or "msys" is hidden whoever owns it.
            String s = schema == null ? "" : schema.toLowerCase();
            String t = table == null ? "" : table.toLowerCase();
            return s.equals("information_schema") || s.equals("sys") || s.equals("pg_catalog")
                || s.equals("pg_toast") || s.equals("mysql") || s.equals("performance_schema")
                || s.startsWith("db_") || s.equals("guest")
                || t.startsWith("sqlite_") || t.startsWith("msys");
        }

        /** How a table is written in the answer and matched on lookup: one rule for both. */
        private static String display(String schema, String table) {
            // Schema "public" with table "orders" shows as "public.orders". A null or empty schema
            // shows the bare name.
            return (schema == null || schema.isEmpty()) ? table : schema + "." + table;
        }

        /** A table/view found by a metadata walk: where it is and enough to display and describe it. */
        private static final class Table {
            String cat; String schem; String name; String type; String remarks;
        }

        /**
         * Every table and view in the connected database, system and catalog objects excluded.
         * The ONE definition of "a user table": the tables listing and table-name resolution
         * must agree, or a name the listing showed cannot be resolved by the next call.
         */
        private static List<Table> tables(DatabaseMetaData m) throws SQLException {
            List<Table> out = new ArrayList<>();
            // The catalog, schema and name patterns are unrestricted, so every catalog the driver
            // reports is walked. Rows with a null name are dropped.
            try (ResultSet rs = m.getTables(null, null, "%", new String[] { "TABLE", "VIEW" })) {
                while (rs.next()) {
                    Table t = new Table();
                    t.cat = rs.getString("TABLE_CAT");
                    t.schem = rs.getString("TABLE_SCHEM");
                    t.name = rs.getString("TABLE_NAME");
                    t.type = rs.getString("TABLE_TYPE");
                    t.remarks = rs.getString("REMARKS");
                    if (t.name != null && !system(t.schem, t.name)) {
                        out.add(t);
                    }
                }
            }
            return out;
        }

        /**
         * Resolve a table/view the connection CAN SEE. Every column listing and every sampling
         * SELECT runs only over a name this returns, which can only be something
         * {@link #tables} enumerated for this connection.
         */
        private static Table find(DatabaseMetaData m, String wanted) throws Exception {
            if (wanted == null) {
                throw new Fail("invalid_request", "table is missing");
            }
            // Accept both forms: the qualified `schema.table` and the bare table name.
            for (Table t : tables(m)) {
                // The first match in listing order wins. A bare name present in two schemas
                // resolves to whichever the driver listed first.
                if (display(t.schem, t.name).equalsIgnoreCase(wanted) || t.name.equalsIgnoreCase(wanted)) {
                    return t;
                }
            }
            throw new Fail("invalid_request", "no such table or view in this database");
        }

        static Object run(Connection conn, Map<String, Object> explore, int timeoutSec) throws Exception {
            DatabaseMetaData m = conn.getMetaData();
            String kind = text(explore, "kind");
            Map<String, Object> out = new LinkedHashMap<>();

            if ("tables".equals(kind)) {
                // The whole reachable surface, filtered by `search`, then capped with total/truncated.
                String search = text(explore, "search");
                String needle = search == null ? null : search.toLowerCase();
                // limit is clamped to 1..500. total still counts every match, so truncated is true
                // when more matched than were listed.
                int limit = (int) Math.max(1, Math.min(number(explore, "limit", 200), MAX_TABLES));
                List<Map<String, Object>> found = new ArrayList<>();
                int total = 0;
                for (Table t : tables(m)) {
                    String shown = display(t.schem, t.name);
                    // The search is a case-insensitive substring match against the displayed name
                    // or the remarks. A missing or empty search lists everything.
                    if (needle != null && !shown.toLowerCase().contains(needle)
                        && !(t.remarks != null && t.remarks.toLowerCase().contains(needle))) {
                        continue;
                    }
                    total++;
                    if (found.size() < limit) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        e.put("table", shown);
                        e.put("type", "VIEW".equalsIgnoreCase(t.type) ? "view" : "table");
                        if (t.remarks != null && !t.remarks.isBlank()) {
                            e.put("remarks", cut(t.remarks, 200));
                        }
                        found.add(e);
                    }
                }
                out.put("product", m.getDatabaseProductName());
                out.put("tables", found);
                out.put("total", (long) total);
                out.put("truncated", total > found.size());
                return out;
            }

            if ("columns".equals(kind)) {
                Table t = find(m, text(explore, "table"));
                // The column list is fetched first, and nothing after it may fail the call: a
                // driver that cannot answer getPrimaryKeys/getImportedKeys/getExportedKeys costs
                // only that field, so each side lookup is best-effort via quietly.
                List<Map<String, Object>> cols = new ArrayList<>();
                try (ResultSet rs = m.getColumns(t.cat, t.schem, t.name, "%")) {
                    // The size check comes after next(), so the listing stops at MAX_COLUMNS
                    // entries.
                    while (rs.next() && cols.size() < MAX_COLUMNS) {
                        Map<String, Object> c = new LinkedHashMap<>();
                        c.put("name", rs.getString("COLUMN_NAME"));
                        c.put("type", rs.getString("TYPE_NAME"));
                        // getInt returns 0 when COLUMN_SIZE is SQL NULL.
                        c.put("size", (long) rs.getInt("COLUMN_SIZE"));
                        // Only columnNoNulls (0) reads as not nullable. "Unknown" is reported as
                        // nullable.
                        c.put("nullable", rs.getInt("NULLABLE") != 0);
                        String remarks = rs.getString("REMARKS");
                        if (remarks != null && !remarks.isBlank()) {
                            c.put("remarks", cut(remarks, 200));
                        }
                        cols.add(c);
                    }
                }
                // The relationship facts only a structure read can give.
                List<String> primary = new ArrayList<>();
                quietly(() -> {
                    try (ResultSet rs = m.getPrimaryKeys(t.cat, t.schem, t.name)) {
                        while (rs.next()) {
                            primary.add(rs.getString("COLUMN_NAME"));
                        }
                    }
                });
                // What this table POINTS AT (its own FKs) and what points AT it (the inbound side):
                // the two directions of one relationship, both certain from the schema — no SQL.
                List<Map<String, Object>> fks = new ArrayList<>();
                quietly(() -> {
                    try (ResultSet fk = m.getImportedKeys(t.cat, t.schem, t.name)) {
                        // Both foreign-key directions are capped at 100 entries each.
                        while (fk.next() && fks.size() < 100) {
                            Map<String, Object> f = new LinkedHashMap<>();
                            f.put("column", fk.getString("FKCOLUMN_NAME"));
                            f.put("references", display(fk.getString("PKTABLE_SCHEM"),
                                fk.getString("PKTABLE_NAME")) + "." + fk.getString("PKCOLUMN_NAME"));
                            fks.add(f);
                        }
                    }
                });
                out.put("table", display(t.schem, t.name));
                out.put("type", "VIEW".equalsIgnoreCase(t.type) ? "view" : "table");
                out.put("columns", cols);
                List<Map<String, Object>> exported = new ArrayList<>();
                quietly(() -> {
                    try (ResultSet ek = m.getExportedKeys(t.cat, t.schem, t.name)) {
                        while (ek.next() && exported.size() < 100) {
                            Map<String, Object> e = new LinkedHashMap<>();
                            e.put("table", display(ek.getString("FKTABLE_SCHEM"),
                                ek.getString("FKTABLE_NAME")));
                            e.put("column", ek.getString("FKCOLUMN_NAME"));
                            e.put("references", ek.getString("PKCOLUMN_NAME"));
                            exported.add(e);
                        }
                    }
                });
                out.put("primary_key", primary);
                out.put("foreign_keys", fks);
                out.put("referenced_by", exported);
                return out;
            }

            if ("sample".equals(kind)) {
                Table t = find(m, text(explore, "table"));
                // rows is clamped to 1..10. With setMaxRows equal to rows, the sample never reads
                // a row beyond the cap.
                int rows = (int) Math.max(1, Math.min(number(explore, "rows", 5), MAX_SAMPLE_ROWS));
                // Identifier quoting comes from the driver — never hand-rolled per dialect. A
                // blank quote string means the driver has no quoting to offer, so the name must
                // already be a plain identifier (quoted() enforces that rather than risking
                // concatenation).
                String q = m.getIdentifierQuoteString();
                // A blank quote string from the driver means no quoting is available, and a
                // surrounding space is trimmed from a real one.
                q = (q == null || q.isBlank()) ? "" : q.trim();
                StringBuilder from = new StringBuilder();
                if (t.schem != null && !t.schem.isEmpty()) {
                    from.append(quoted(t.schem, q)).append('.');
                }
                from.append(quoted(t.name, q));
                // The ONE statement this whole action can run — over a name resolved above, so
                // it is a table/view the connection can already read. The row count is capped
                // through setMaxRows rather than a dialect-specific LIMIT; it issues no DDL/DML.
                String sql = "SELECT * FROM " + from;
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    quietly(() -> ps.setQueryTimeout(timeoutSec));
                    quietly(() -> ps.setMaxRows(rows));
                    quietly(() -> ps.setFetchSize(rows));
                    try (ResultSet rs = ps.executeQuery()) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> sample = (Map<String, Object>) rows(rs, rows);
                        sample.put("table", display(t.schem, t.name));
                        sample.remove("truncated"); // a sample knows no "more"; truncated is for queries
                        return sample;
                    }
                }
            }
            throw new Fail("invalid_request", "unknown kind of exploration");
        }

        /** Quote one identifier per the driver. The name was already resolved against the real schema. */
        private static String quoted(String ident, String q) throws Fail {
            if (q.isEmpty()) {
                // No quoting available: only a plain identifier is safe to splice.
                if (!ident.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
                    throw new Fail("refused", "this database cannot quote the table's name");
                }
                return ident;
            }
            // Any quote character inside the name is doubled. With q = " the name a"b becomes
            // "a""b".
            return q + ident.replace(q, q + q) + q;
        }

        private static String cut(String s, int max) {
            String t = s.replaceAll("\\s+", " ").trim();
            return t.length() > max ? t.substring(0, max) + "…" : t;
        }
    }

    // ===================================================================================
    // A deliberately small JSON reader and writer (no dependencies)
    // ===================================================================================

    static final class Json {
        private final String src;
        private int at;

        private Json(String src) {
            this.src = src;
        }

        static Object parse(String s) throws Fail {
            Json p = new Json(s);
            // Whitespace around the request is tolerated before and after; anything else
            // outside the value is malformed.
            try {
                // Leading whitespace is skipped before the first value.
                p.ws();
                Object v = p.value();
                p.ws();
                if (p.at != p.src.length()) {
                    throw new Fail("invalid_request", "trailing data after the JSON request");
                }
                return v;
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw new Fail("invalid_request", "request is not valid JSON");
            }
        }

        private void ws() {
            while (at < src.length() && Character.isWhitespace(src.charAt(at))) {
                at++;
            }
        }

        private Object value() throws Fail {
            char c = src.charAt(at);
            if (c == '{') {
                at++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (src.charAt(at) == '}') {
                    at++;
                    return m;
                }
                for (;;) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    // When a key repeats, the later value replaces the earlier one.
                    m.put(k, value());
                    ws();
                    if (src.charAt(at) == ',') {
                        at++;
                        continue;
                    }
                    break;
                }
                expect('}');
                return m;
            }
            if (c == '[') {
                at++;
                List<Object> l = new ArrayList<>();
                ws();
                if (src.charAt(at) == ']') {
                    at++;
                    return l;
                }
                for (;;) {
                    ws();
                    l.add(value());
                    ws();
                    if (src.charAt(at) == ',') {
                        at++;
                        continue;
                    }
                    break;
                }
                expect(']');
                return l;
            }
            if (c == '"') {
                return string();
            }
            if (src.startsWith("true", at)) {
                at += 4;
                return Boolean.TRUE;
            }
            if (src.startsWith("false", at)) {
                at += 5;
                return Boolean.FALSE;
            }
            if (src.startsWith("null", at)) {
                at += 4;
                return null;
            }
            // number
            int start = at;
            // The scan accepts any mix of these characters, and the parse calls below decide
            // validity. "-" alone or "1.2.3" fails there.
            while (at < src.length() && "+-0123456789.eE".indexOf(src.charAt(at)) >= 0) {
                at++;
            }
            String num = src.substring(start, at);
            if (num.isEmpty()) {
                throw new Fail("invalid_request", "request is not valid JSON");
            }
            if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
                return Double.parseDouble(num);
            }
            // An integer too large for long, such as 9223372036854775808, falls back to a double
            // and loses precision.
            try {
                return Long.parseLong(num);
            } catch (NumberFormatException e) {
                return Double.parseDouble(num);
            }
        }

        private void expect(char c) throws Fail {
            if (src.charAt(at) != c) {
                throw new Fail("invalid_request", "request is not valid JSON");
            }
            at++;
        }

        private String string() throws Fail {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (;;) {
                char c = src.charAt(at++);
                if (c == '"') {
                    break;
                }
                if (c == '\\') {
                    char e = src.charAt(at++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(src.substring(at, at + 4), 16));
                            at += 4;
                            break;
                        // This covers \", \\ and \/. Any other escaped character is kept as itself
                        // rather than rejected.
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                sb.append(v);
            } else if (v instanceof Double) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                boolean f = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (!f) {
                        sb.append(',');
                    }
                    f = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean f = true;
                for (Object o : (List<Object>) v) {
                    if (!f) {
                        sb.append(',');
                    }
                    f = false;
                    write(sb, o);
                }
                sb.append(']');
            } else {
                // Strings and any other object are written as quoted text.
                quote(sb, String.valueOf(v));
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
