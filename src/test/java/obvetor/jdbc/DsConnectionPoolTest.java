/*
 * Tests DsConnectionPool's reuse rules: a closed connection goes back to the pool and comes out
 * again, a pool over a ConnectionPoolDataSource keeps its entry but gives a new logical
 * connection, and a connection whose statement failed is dropped. pool builds a pool as the
 * configuration does, through Parameters and DataSourceMapper, and each test names its own
 * in-memory database so their tables never meet.
 */
package obvetor.jdbc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.ConnectionPoolDataSource;

import obvetor.server.utils.Parameters;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class DsConnectionPoolTest {
    /**
     * Writes a one-source ini, maps it and returns the pool filed under jdbc/Orders; the mapper
     * must report exactly one data source, and with no jndiName given the key is jdbc/ plus the
     * source name.
     */
    static DsConnectionPool pool(String db) throws Exception {
        File f = File.createTempFile("pool", ".ini");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("dataSource.name: Orders\ndataSource.Orders.driverClass: org.h2.Driver\n"
            + "dataSource.Orders.url: jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1\n"
            + "dataSource.Orders.username: sa\n");
        w.close();
        Parameters p = new Parameters();
        p.initialize(f.getPath(), null, null);
        Hashtable map = new Hashtable();
        assertEquals(1, DataSourceMapper.mapper(p, map, System.err, true));
        return (DsConnectionPool) map.get("jdbc/Orders");
    }

    @Test
    public void closedConnectionReturnsToThePoolAndIsReused() throws Exception {
        DsConnectionPool ds = pool("reuse");
        Connection c = ds.getConnection();
        c.createStatement().executeUpdate("CREATE TABLE T(ID INT)");
        c.close();
        assertTrue(c.isClosed());
        Connection again = ds.getConnection();
        // The same object comes back reopened and still sees the table made before close.
        assertSame(c, again);
        assertFalse(again.isClosed());
        assertEquals(1, again.createStatement().executeUpdate("INSERT INTO T VALUES(1)"));
        ds.closeAll();
    }

    @Test
    public void pooledDataSourceEntryIsReusedWithANewLogicalConnection() throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:pooled;DB_CLOSE_DELAY=-1");
        h2.setUser("sa");
        DsConnectionPool ds = new DsConnectionPool((ConnectionPoolDataSource) h2);
        Connection c = ds.getConnection();
        // Entry 0 is the pool's record of the physical connection; after close and reopen it must
        // be the same object while again is a working connection.
        Object entry = ds.entries.elementAt(0);
        c.close();
        Connection again = ds.getConnection();
        assertSame(entry, ds.entries.elementAt(0));
        assertFalse(again.isClosed());
        assertTrue(again.createStatement().executeQuery("SELECT 1").next());
        ds.closeAll();
    }

    @Test
    public void connectionThatFailedIsNotReused() throws Exception {
        DsConnectionPool ds = pool("error");
        Connection c = ds.getConnection();
        try {
            c.createStatement().executeQuery("SELECT * FROM NOSUCH");
            fail();
        } catch (SQLException e) {
        }
        // Closing after an SQL error must close the underlying connection instead of pooling it,
        // so the next request gets a different one.
        c.close();
        Connection fresh = ds.getConnection();
        assertNotSame(c, fresh);
        assertTrue(((WrapConnection) c).base.isClosed());
        assertTrue(fresh.createStatement().executeQuery("SELECT 1").next());
        ds.closeAll();
    }
}
