/*
 * Builds, before each test, the state a logged-in page would hand to csEngine: mock request,
 * response and session, a live JDBC connection, and an engine over them. The setup order matters:
 * the connection string and host go into the session first, setLinks then writes the page URLs
 * into it, csQueryUtil opens the connection from it, the tables are emptied over that connection,
 * and only then is the engine created. The helpers run bound SQL, read back a first column, count
 * rows, insert entries with their fieldtext rows, and fill request parameters as a teach form
 * would.
 */
package bravolor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Joins the classes as a page does: the session holds what a login sets, csQueryUtil opens the
 * connection from its connectionString, csLinksManager puts the links in, and csEngine works
 * on them. Every table but the survey's is emptied before each test.
 */
abstract class EngineTest {

    /**
     * Every URL the tests expect starts with this prefix, because setLinks joins it, a slash and
     * each page path.
     */
    static final String HOST = "http://localhost:8080/omcs";

    final MockHttpSession session = new MockHttpSession();
    final MockHttpServletRequest request = new MockHttpServletRequest();
    final MockHttpServletResponse response = new MockHttpServletResponse();
    Connection connection;
    csEngine engine;

    @BeforeEach
    void joinAsAPageDoes() throws Exception {
        request.setSession(session);
        // The connection string comes from a JVM system property, so the tests need it set on the
        // command line; without it the attribute value is null.
        session.setAttribute("connectionString", System.getProperty("connectionString"));
        session.setAttribute("host", HOST);
        // Every engine call acts as this userid unless a test puts another one in the session.
        session.setAttribute("userid", "ana");
        // The links are in the session before the engine is created, so any page URL the engine
        // reads from the session already exists.
        new csLinksManager().setLinks(request, response);
        connection = new csQueryUtil(request, response).makeDatabaseConnection();
        // SHOW TABLES is MySQL syntax; every table but enqueteomcs is emptied, so the counts and
        // lists a test sees come only from its own inserts.
        for (String table : column("SHOW TABLES")) {
            if (!table.equals("enqueteomcs")) {
                sql("DELETE FROM " + table);
            }
        }
        engine = new csEngine(session, request, connection);
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    /**
     * Binds each value by position with setObject, so placeholder 1 gets values[0]; the caller
     * must close the returned statement.
     */
    private PreparedStatement prepare(String query, Object... values) throws Exception {
        PreparedStatement ps = connection.prepareStatement(query);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    /**
     * Runs an insert, update or delete; try-with-resources closes the statement even when
     * execution throws.
     */
    void sql(String query, Object... values) throws Exception {
        try (PreparedStatement ps = prepare(query, values)) {
            ps.executeUpdate();
        }
    }

    List<String> column(String query, Object... values) throws Exception {
        try (PreparedStatement ps = prepare(query, values)) {
            return column(ps.executeQuery());
        }
    }

    /**
     * Reads column 1 of each row as text, in the order the query returns them, and closes the
     * result set; no rows give an empty list.
     */
    static List<String> column(ResultSet rs) throws Exception {
        List<String> result = new ArrayList<>();
        while (rs.next()) {
            result.add(rs.getString(1));
        }
        rs.close();
        return result;
    }

    int count(String table, String where, Object... values) throws Exception {
        // The table and condition are pasted into the SQL while only the values are bound.
        // COUNT(*) always returns one row, so get(0) exists: count("entries", "id = ?", 5) runs
        // SELECT COUNT(*) FROM entries WHERE id = ? with 5 bound.
        return Integer.parseInt(column("SELECT COUNT(*) FROM " + table + " WHERE " + where, values).get(0));
    }

    /** An entry as the code stores it, with one fieldtext row for each field. */
    int entry(String user, String activity, String form, int status, int paid, String sentence,
            String... fields) throws Exception {
        // The leading 0 lets the database assign the id, which is read back through the generated
        // keys; the bound values follow the table's column order, with NOW() as the date and NULL
        // last.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO entries VALUES (0, ?, NOW(), ?, ?, ?, ?, ?, NULL)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, user);
            ps.setString(2, sentence);
            ps.setInt(3, status);
            ps.setString(4, activity);
            ps.setString(5, form);
            ps.setInt(6, paid);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            int id = keys.getInt(1);
            // Field i becomes one row tied to the new entry id, with index i, its text, 0 in the
            // fourth column and the entry's own paid flag.
            for (int i = 0; i < fields.length; i++) {
                sql("INSERT INTO fieldtext VALUES (0, ?, ?, ?, 0, ?)", id, i, fields[i], paid);
            }
            return id;
        }
    }

    /**
     * Only sets parameters; a test must call doLearning afterwards. Texts go to text0, text1 and
     * so on, in the order given.
     */
    void answer(String activity, String form, String... texts) {
        request.setParameter("activity_type", activity);
        request.setParameter("form_number", form);
        for (int i = 0; i < texts.length; i++) {
            request.setParameter("text" + i, texts[i]);
        }
    }
}
