/*
 * Drives KbcdJdbc.main end to end, the way a user would, by feeding one JSON request on System.in
 * and parsing the single JSON answer it prints to System.out. Before each test, data() builds a
 * small schema in a fresh SQLite file. The helpers call, on, ok, code and customers each build on
 * the one before to shorten requests and assertions. The tests cover paging, value types, commit
 * rules, dry runs, the three explore kinds, the error codes, and an optional PostgreSQL run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each request goes through KbcdJdbc.main as a user sends it, over a fresh SQLite file. */
class KbcdJdbcTest {

    @TempDir
    Path dir;
    String url;

    @BeforeEach
    void data() throws Exception {
        // Each test gets its own temporary directory, so every test starts from the same untouched
        // twelve customers and three orders.
        url = "jdbc:sqlite:" + dir.resolve("shop.db");
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE customers (id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
            s.execute("CREATE TABLE orders (id INTEGER PRIMARY KEY,"
                + " customer_id INTEGER NOT NULL REFERENCES customers(id), total REAL)");
            // The view is there so that the explore tests can check that views are reported with
            // type "view". Only the orders with totals 150 and 300 match it.
            s.execute("CREATE VIEW big_orders AS SELECT * FROM orders WHERE total > 100");
            // The recursive CTE counts i from 1 to 12, inserting customers c1 through c12 with ids
            // 1 through 12.
            s.execute("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 12)"
                + " INSERT INTO customers (name) SELECT 'c' || i FROM n");
            s.execute("INSERT INTO orders (customer_id, total) VALUES (1, 50), (1, 150), (2, 300)");
        }
    }

    /** One request (single quotes stand for double ones) answered by the program. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> call(String request) throws Exception {
        // The real streams are saved first and restored in the finally block, so a failing main
        // cannot leave later tests reading or printing through the swapped streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            // Single quotes become double quotes, so a test cannot send a literal single quote. It
            // writes \' instead, which becomes the JSON escape \" for a double quote.
            System.setIn(new ByteArrayInputStream(request.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(answer, true, StandardCharsets.UTF_8));
            KbcdJdbc.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The whole of stdout must parse as exactly one JSON object. Anything else printed there
        // would break the cast or the parse.
        return (Map<String, Object>) KbcdJdbc.Json.parse(answer.toString(StandardCharsets.UTF_8));
    }

    /** A request on the test database. */
    Map<String, Object> on(String keys) throws Exception {
        // keys must be comma-separated JSON members without braces, because they are spliced in
        // after the url member.
        return call("{'url':'" + url + "'," + keys + "}");
    }

    /** A request on the test database; fails the test unless the answer is ok. */
    @SuppressWarnings("unchecked")
    Map<String, Object> ok(String keys) throws Exception {
        Map<String, Object> answer = on(keys);
        // The whole answer is the failure message, so an error code shows up in the test report.
        assertEquals(true, answer.get("ok"), String.valueOf(answer));
        return (Map<String, Object>) answer.get("output");
    }

    String code(String keys) throws Exception {
        return (String) on(keys).get("code");
    }

    long customers() throws Exception {
        // The count comes back as a Long in the first cell of the first row.
        return (Long) ((List<?>) ((List<?>) ok("'sql':'SELECT count(*) FROM customers'").get("rows")).get(0)).get(0);
    }

    @Test
    void queryBindsParamsAndPages() throws Exception {
        String sql = "'sql':'SELECT id, name AS who FROM customers WHERE id > ? ORDER BY id','params':[2]";
        // Ids above 2 are 3 to 12. Offset 1 skips id 3, max_rows 2 keeps ids 4 and 5, and rows
        // remain after that, so truncated is true.
        Map<String, Object> page = ok(sql + ",'offset':1,'max_rows':2");
        assertEquals(List.of("id", "who"), page.get("columns"));
        assertEquals(List.of(List.of(4L, "c4"), List.of(5L, "c5")), page.get("rows"));
        assertEquals(2L, page.get("row_count"));
        assertEquals(true, page.get("truncated"));

        // Offset 8 skips ids 3 to 10, leaving exactly 11 and 12, so nothing is cut off. Offset 40
        // is past the end and yields an empty row list rather than an error.
        Map<String, Object> last = ok(sql + ",'offset':8,'max_rows':2");
        assertEquals(List.of(List.of(11L, "c11"), List.of(12L, "c12")), last.get("rows"));
        assertEquals(false, last.get("truncated"));
        assertEquals(List.of(), ok(sql + ",'offset':40").get("rows"));
    }

    @Test
    void valuesKeepTheirTypesAndTextSurvivesEscaping() throws Exception {
        Map<String, Object> out = ok("'sql':'SELECT ? AS t, 2.5 AS d, NULL AS n, zeroblob(2) AS b',"
            + "'params':['say \\'hi\\'\\n\\u00e9  ']");
        assertEquals(List.of(Arrays.asList("say \"hi\"\né", 2.5, null, "<binary, 2 bytes>")), out.get("rows"));
    }

    @Test
    void writeIsCommittedOnlyWhenReadOnlyIsFalse() throws Exception {
        String insert = "'sql':'INSERT INTO customers (name) VALUES (?)','params':['new']";
        // A write without read_only still reports its count, but the count stays at 12. The string
        // 'false' also leaves it at 12. Only the JSON boolean false makes the insert persist,
        // giving 13.
        assertEquals(Map.of("affected", 1L), ok(insert));
        assertEquals(12L, customers());
        assertEquals(Map.of("affected", 1L), ok(insert + ",'read_only':'false'"));
        assertEquals(12L, customers());
        assertEquals(Map.of("affected", 1L), ok(insert + ",'read_only':false"));
        assertEquals(13L, customers());
    }

    @Test
    void dryRunReportsAndKeepsNothing() throws Exception {
        Map<String, Object> out = ok("'sql':'DELETE FROM customers WHERE id > ?','params':[10],"
            + "'read_only':false,'dry_run':true");
        // Ids above 10 are 11 and 12, so the delete reports 2 rows, yet all 12 customers remain
        // afterward.
        assertEquals(2L, out.get("affected"));
        assertEquals(true, out.get("dry_run"));
        assertEquals(12L, customers());
    }

    @Test
    void exploreTablesSearchesAndCaps() throws Exception {
        Map<String, Object> all = ok("'explore':{'kind':'tables'}");
        assertEquals("SQLite", all.get("product"));
        // The expected order is customers, orders, big_orders, which is not alphabetical.
        assertEquals(List.of(Map.of("table", "customers", "type", "table"), Map.of("table", "orders", "type", "table"),
            Map.of("table", "big_orders", "type", "view")), all.get("tables"));
        assertEquals(3L, all.get("total"));
        assertEquals(false, all.get("truncated"));

        // 'ORDER' matches both orders and big_orders regardless of case, so total is 2. limit 1
        // keeps only orders and marks the list truncated.
        Map<String, Object> some = ok("'explore':{'kind':'tables','search':'ORDER','limit':1}");
        assertEquals(List.of(Map.of("table", "orders", "type", "table")), some.get("tables"));
        assertEquals(2L, some.get("total"));
        assertEquals(true, some.get("truncated"));
    }

    @Test
    void exploreColumnsGivesKeysBothWays() throws Exception {
        // The mixed-case name 'Orders' resolves, and the answer gives the table's stored name.
        Map<String, Object> orders = ok("'explore':{'kind':'columns','table':'Orders'}");
        assertEquals("orders", orders.get("table"));
        assertEquals(List.of("id", "customer_id", "total"),
            ((List<?>) orders.get("columns")).stream().map(c -> ((Map<?, ?>) c).get("name")).toList());
        // Index 1 is customer_id, which is declared NOT NULL.
        assertEquals(false, ((Map<?, ?>) ((List<?>) orders.get("columns")).get(1)).get("nullable"));
        assertEquals(List.of("id"), orders.get("primary_key"));
        assertEquals(List.of(Map.of("column", "customer_id", "references", "customers.id")), orders.get("foreign_keys"));

        Map<String, Object> customers = ok("'explore':{'kind':'columns','table':'customers'}");
        // The same foreign key is seen from the referenced side: the orders table's customer_id
        // column points at customers.id.
        assertEquals(List.of(Map.of("table", "orders", "column", "customer_id", "references", "id")),
            customers.get("referenced_by"));
        assertEquals("view", ok("'explore':{'kind':'columns','table':'big_orders'}").get("type"));
    }

    @Test
    void exploreSampleCapsRows() throws Exception {
        Map<String, Object> two = ok("'explore':{'kind':'sample','table':'customers','rows':2}");
        assertEquals(List.of(List.of(1L, "c1"), List.of(2L, "c2")), two.get("rows"));
        assertEquals("customers", two.get("table"));
        assertFalse(two.containsKey("truncated"));
        // With no rows given, 5 rows come back. A request for 50 gets 10, even though 12 exist.
        assertEquals(5L, ok("'explore':{'kind':'sample','table':'customers'}").get("row_count"));
        assertEquals(10L, ok("'explore':{'kind':'sample','table':'customers','rows':50}").get("row_count"));
    }

    @Test
    void requestsThatCannotRunAreInvalid() throws Exception {
        // The malformed cases are broken JSON, a top-level array, trailing text after the object,
        // and a URL without the jdbc: prefix. The remaining invalid cases are a blank statement, a
        // nested array parameter, an unknown table, a sample with no table, and an unknown explore
        // kind.
        assertEquals("invalid_request", call("{bad").get("code"));
        assertEquals("invalid_request", call("[1]").get("code"));
        assertEquals("invalid_request", call("{'url':'x','sql':'SELECT 1'} x").get("code"));
        assertEquals("invalid_request", call("{'url':'postgresql://h/db','sql':'SELECT 1'}").get("code"));
        assertEquals("invalid_request", code("'sql':' '"));
        assertEquals("invalid_request", code("'sql':'SELECT ?','params':[[1]]"));
        assertEquals("invalid_request", code("'explore':{'kind':'columns','table':'nope'}"));
        assertEquals("invalid_request", code("'explore':{'kind':'sample'}"));
        assertEquals("invalid_request", code("'explore':{'kind':'indexes'}"));
    }

    @Test
    void failuresAnswerWithTheirCode() throws Exception {
        assertEquals("driver_missing", call("{'url':'jdbc:nosuch:db','sql':'SELECT 1'}").get("code"));
        int port;
        // Binding port 0 picks a free port. Closing the socket at once leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Map<String, Object> down = call("{'url':'jdbc:postgresql://127.0.0.1:" + port + "/db','sql':'SELECT 1'}");
        assertEquals("unreachable", down.get("code"));
        // An error answer carries exactly these three keys, in this order, which relies on the
        // parser keeping insertion order.
        assertEquals(List.of("ok", "code", "message"), List.copyOf(down.keySet()));
        // printf pads each of 100 numbers to 9000 characters, and replace turns the spaces into x.
        // The output is large even though max_rows 5000 would allow every row.
        assertEquals("too_large", code("'max_rows':5000,'params':['%9000s',' ','x'],'sql':'WITH RECURSIVE n(i) AS"
            + " (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 100) SELECT replace(printf(?, i), ?, ?) FROM n'"));
        assertEquals("failed", code("'sql':'SELECT * FROM nowhere'"));
    }

    @Test
    void postgresTypesTextParamsAndRefusesWritesWhenReadOnly() throws Exception {
        String pg = System.getenv("KBCD_PG_URL");
        // The test is skipped, not failed, when the environment variable is unset.
        assumeTrue(pg != null, "KBCD_PG_URL names no PostgreSQL server");
        url = pg;
        ok("'sql':'DROP TABLE IF EXISTS items','read_only':false");
        ok("'sql':'CREATE TABLE items (id integer PRIMARY KEY, name text)','read_only':false");
        // The string parameter '7' is accepted for an integer column and read back as the number
        // 7.
        assertEquals(Map.of("affected", 1L), ok("'sql':'INSERT INTO items VALUES (?, ?)','params':['7','seven'],'read_only':false"));
        assertEquals(List.of(List.of(7L, "seven")), ok("'sql':'SELECT * FROM items WHERE id = ?','params':['7']").get("rows"));

        // Unlike the SQLite case, where the write was reported but not kept, here the write fails
        // outright with a read-only message, and the table still holds one row.
        Map<String, Object> refused = on("'sql':'INSERT INTO items VALUES (8, null)'");
        assertEquals("failed", refused.get("code"));
        assertTrue(((String) refused.get("message")).contains("read-only"), String.valueOf(refused));
        assertEquals(1L, ((List<?>) ok("'sql':'SELECT * FROM items'").get("rows")).size());
    }
}
