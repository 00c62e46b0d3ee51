/*
 * Exercises EnqueteDAO and BaseDAO against the enqueteomcs table, which is emptied before each
 * test. Records are built and compared by reflection over Enquete's String fields, so a String
 * field added to Enquete is covered without changing these tests. One test takes records through
 * insert, list, read, update and delete, and another runs EnqueteDAO.main. Two more check that
 * BaseDAO hands callers one shared connection and closes it only at the last release, first in a
 * single thread and then with eight threads.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 15 and 16: the survey records in table enqueteomcs, through BaseDAO's shared connection.
 */
class EnqueteDAOTest {

    @BeforeEach
    void emptyTable() throws Exception {
        Connection con = BaseDAO.getConnection();
        con.createStatement().executeUpdate("DELETE FROM enqueteomcs");
        // The connection is released through BaseDAO, not closed directly, the same way the tests
        // below release it.
        BaseDAO.closeResources(con, null);
    }

    /** A record whose every text field holds its own name and the tag. */
    private static Enquete sample(String tag) throws Exception {
        Enquete e = new Enquete();
        for (Field f : Enquete.class.getDeclaredFields()) {
            if (f.getType() == String.class) {
                // For tag a, a field named escolaridade gets "escolaridade a ç": the name keeps
                // the fields distinct, the tag keeps the records distinct, and the ç checks that
                // accented text makes the round trip.
                f.set(e, f.getName() + " " + tag + " ç");
            }
        }
        return e;
    }

    private static void assertSameFields(Enquete expected, Enquete actual) throws Exception {
        for (Field f : Enquete.class.getDeclaredFields()) {
            if (f.getType() == String.class) {
                // The field name is the failure message, so a mismatch points at the field.
                assertEquals(f.get(expected), f.get(actual), f.getName());
            }
        }
    }

    @Test
    void recordsAreInsertedListedReadUpdatedAndDeleted() throws Exception {
        EnqueteDAO.insertEnquete(sample("a"));
        EnqueteDAO.insertEnquete(sample("b"));

        Vector<Enquete> all = EnqueteDAO.getAllEnquetes();
        assertEquals(2, all.size());
        // The list is expected in insertion order.
        assertSameFields(sample("a"), all.get(0));
        assertSameFields(sample("b"), all.get(1));

        int id = all.get(1).getId();
        assertSameFields(sample("b"), EnqueteDAO.getEnquete(id));

        EnqueteDAO.updateEnquete(id, sample("c"));
        assertSameFields(sample("c"), EnqueteDAO.getEnquete(id));
        // The other record must be unchanged, so the update touches only the given id.
        assertSameFields(sample("a"), EnqueteDAO.getEnquete(all.get(0).getId()));

        EnqueteDAO.deleteEnquete(id);
        // A missing id yields a record whose id is -1, not null.
        assertEquals(-1, EnqueteDAO.getEnquete(id).getId());
        assertEquals(1, EnqueteDAO.getAllEnquetes().size());
    }

    @Test
    void mainAddsItsSampleRow() {
        EnqueteDAO.main(new String[0]);
        Vector<Enquete> all = EnqueteDAO.getAllEnquetes();
        assertEquals(1, all.size());
        assertEquals("mestrado", all.get(0).getEscolaridade());
        assertEquals("Observação final", all.get(0).getObsfinal());
    }

    @Test
    void sharedConnectionClosesAtTheLastRelease() throws Exception {
        Connection first = BaseDAO.getConnection();
        Connection second = BaseDAO.getConnection();
        assertSame(first, second);
        BaseDAO.closeResources(first, null);
        // Two gets and one release leave the connection open; only the second release closes it.
        assertFalse(first.isClosed());
        BaseDAO.closeResources(second, null);
        assertTrue(first.isClosed());
    }

    @Test
    void concurrentCallersShareOneConnectionAndCloseItAtTheLastRelease() throws Exception {
        int callers = 8;
        CyclicBarrier start = new CyclicBarrier(callers);
        CyclicBarrier allHoldIt = new CyclicBarrier(callers);
        Set<Connection> opened = ConcurrentHashMap.newKeySet();
        List<Callable<Object>> inserts = new ArrayList<>();
        for (int i = 0; i < callers; i++) {
            String tag = "t" + i;
            inserts.add(() -> {
                start.await();
                Connection con = BaseDAO.getConnection();
                opened.add(con);
                // No thread goes on until all eight hold a connection, so the gets overlap, and
                // the set would collect more than one connection if each call opened its own.
                allHoldIt.await();
                EnqueteDAO.insertEnquete(sample(tag));
                BaseDAO.closeResources(con, null);
                return null;
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(callers);
        for (Future<Object> done : pool.invokeAll(inserts)) {
            // get rethrows any exception from a task, so a failed barrier or insert fails the
            // test.
            done.get();
        }
        pool.shutdown();
        assertEquals(1, opened.size());
        // After all eight releases the one connection is closed, and every insert was still
        // stored.
        assertTrue(opened.iterator().next().isClosed());
        assertEquals(callers, EnqueteDAO.getAllEnquetes().size());
    }
}
