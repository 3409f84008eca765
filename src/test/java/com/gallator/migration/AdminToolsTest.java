/*
 * Starts one HBase mini cluster for the class, fills tables with TestDataLoader, and drives each
 * admin tool through its main method. A yes/no confirmation reaches a tool through a replaced
 * System.in. The cluster handle, the admin, the ZooKeeper client port and the helpers are static
 * and shared with MigrationJobsTest, which starts and stops the cluster through the same methods.
 * No test drops its tables, so each test works under its own prefix or table name to stay apart
 * from the others.
 */
package com.gallator.migration;

import com.gallator.migration.admin.EmptyRegionsMerger;
import com.gallator.migration.admin.FamilyRemover;
import com.gallator.migration.admin.OldDataRemover;
import com.gallator.migration.admin.TableCloner;
import com.gallator.migration.admin.TableCreator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The admin tools and TestDataLoader, run through their main methods against a mini cluster.
 */
public class AdminToolsTest {
    /**
     * Set once in startCluster; static so that MigrationJobsTest reaches the same cluster through
     * it.
     */
    static HBaseTestingUtility UTIL;
    static Admin admin;
    static String port;
    /**
     * The System.in in place when the class loads; it is put back after each test so that a canned
     * answer does not leak into the next test.
     */
    static final InputStream STDIN = System.in;

    @BeforeClass
    public static void startCluster() throws Exception {
        UTIL = new HBaseTestingUtility();
        UTIL.startMiniCluster();
        admin = UTIL.getHBaseAdmin();
        // Read from the running cluster's configuration rather than fixed, because the tools are
        // pointed at this port on their command line or through a property.
        port = UTIL.getConfiguration().get("hbase.zookeeper.property.clientPort");
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        UTIL.shutdownMiniCluster();
    }

    @After
    public void restoreStdin() {
        System.setIn(STDIN);
    }

    /**
     * Replaces standard input with one newline-terminated line, so the next tool that prompts
     * reads it as its answer; each call discards any unread earlier answer.
     */
    static void answer(String line) {
        System.setIn(new ByteArrayInputStream((line + "\n").getBytes()));
    }

    static boolean exists(String table) throws Exception {
        return admin.tableExists(TableName.valueOf(table));
    }

    static boolean hasFamily(String table, String family) throws Exception {
        return admin.getTableDescriptor(TableName.valueOf(table)).hasFamily(Bytes.toBytes(family));
    }

    /** Runs TestDataLoader the way its users do, with system properties. */
    static void loadTestData(String prefix) throws Exception {
        System.setProperty("prefix", prefix);
        System.setProperty("zookeeper.quorum", "localhost");
        System.setProperty("zookeeper.port", port);
        // The properties are cleared in finally, so a failing load leaves no prefix behind for the
        // next test.
        try {
            TestDataLoader.main(new String[0]);
        } finally {
            System.clearProperty("prefix");
            System.clearProperty("zookeeper.quorum");
            System.clearProperty("zookeeper.port");
        }
    }

    @Test
    public void testDataLoaderFillsItsTables() throws Exception {
        loadTestData("load_");
        // 216 rows are 72 hourly rows for each of three tag sets, as MigrationJobsTest describes
        // the loaded data.
        assertEquals(216, UTIL.countRows(TableName.valueOf("load_d")));
        assertEquals(4, UTIL.countRows(TableName.valueOf("load_li")));
        assertEquals(2, UTIL.countRows(TableName.valueOf("load_metric")));
        assertEquals(1, UTIL.countRows(TableName.valueOf("load_forecast")));
    }

    @Test
    public void inPlaceMigrationTablesAreCreatedThenSwappedIn() throws Exception {
        loadTestData("swap_");
        // An "n" answer makes TableCreator stop before it creates anything.
        answer("n");
        TableCreator.main(new String[]{"-x", "swap_", "-q", "localhost", "-p", port});
        assertFalse(exists("swap_li_new"));

        answer("y");
        TableCreator.main(new String[]{"-x", "swap_", "-q", "localhost", "-p", port});
        // After a "y" the three _new tables exist, and the data table gains family c in place
        // rather than getting a copy.
        assertTrue(exists("swap_forecast_new") && exists("swap_li_new") && exists("swap_metric_new"));
        assertTrue(hasFamily("swap_d", "c"));
        // A row is written into swap_metric_new so the swap can be seen to carry _new contents
        // over: afterwards swap_metric holds exactly this one row instead of its 2 loaded rows.
        UTIL.getConnection().getTable(TableName.valueOf("swap_metric_new"))
                .put(new Put(new byte[]{0, 1}).addColumn(Bytes.toBytes("i"), Bytes.toBytes("name"), Bytes.toBytes("m")));

        answer("n");
        // Refusing with "n" leaves the _new tables in place.
        OldDataRemover.main(new String[]{"-x", "swap_", "-q", "localhost", "-p", port});
        assertTrue(exists("swap_metric_new"));

        // Deleting swap_li_new first checks that a table without a _new copy keeps its rows
        // instead of being emptied.
        UTIL.deleteTable(TableName.valueOf("swap_li_new"));
        answer("y");
        OldDataRemover.main(new String[]{"-x", "swap_", "-q", "localhost", "-p", port});
        assertFalse(exists("swap_forecast_new") || exists("swap_li_new") || exists("swap_metric_new"));
        assertEquals("kept without a _new copy", 4, UTIL.countRows(TableName.valueOf("swap_li")));
        // swap_forecast ends empty because swap_forecast_new was never written to, so the old rows
        // are replaced, not merged.
        assertEquals(0, UTIL.countRows(TableName.valueOf("swap_forecast")));
        assertEquals(1, UTIL.countRows(TableName.valueOf("swap_metric")));
        assertFalse(hasFamily("swap_d", "r"));
        assertTrue(hasFamily("swap_d", "c"));
    }

    @Test
    public void tableClonerBacksUpAndDeletesTheOriginals() throws Exception {
        loadTestData("clone_");
        answer("n");
        // Refused with "n", so no clone_d_copy may appear.
        TableCloner.main(new String[]{"-p", "clone_", "-d"});
        assertFalse(exists("clone_d_copy"));

        answer("y");
        // With "y", every table under the clone_ prefix is copied with all its rows under the
        // suffix _copy, and -d then deletes the originals.
        TableCloner.main(new String[]{"-p", "clone_", "-s", "_copy", "-d"});
        assertEquals(216, UTIL.countRows(TableName.valueOf("clone_d_copy")));
        assertEquals(4, UTIL.countRows(TableName.valueOf("clone_li_copy")));
        assertFalse(exists("clone_d") || exists("clone_li") || exists("clone_metric"));

        answer("y");
        // -t clones a single table and appends the suffix to its full name, giving clone_d_copy2;
        // without -d the source stays, and no snapshot is left listed on the cluster.
        TableCloner.main(new String[]{"-t", "clone_d_copy", "-s", "2"});
        assertEquals(216, UTIL.countRows(TableName.valueOf("clone_d_copy2")));
        assertTrue(exists("clone_d_copy"));
        assertTrue(admin.listSnapshots().isEmpty());
    }

    @Test
    public void familyRemoverDropsOnlyAnExistingFamily() throws Exception {
        loadTestData("family_");
        answer("y");
        // Removing a family the table lacks must not throw and changes nothing, so both c and d
        // remain.
        FamilyRemover.main(new String[]{"-f", "x", "-t", "family_li", "-q", "localhost", "-p", port});
        assertTrue(hasFamily("family_li", "c") && hasFamily("family_li", "d"));

        answer("y");
        FamilyRemover.main(new String[]{"-f", "c", "-t", "family_li", "-q", "localhost", "-p", port});
        assertFalse(hasFamily("family_li", "c"));
        assertTrue(hasFamily("family_li", "d"));
    }

    @Test
    public void emptyRegionsAreMergedIntoTheirNeighbours() throws Exception {
        TableName name = TableName.valueOf("regions");
        // Three split points give four regions: below 10, 10 to 20, 20 to 30 and from 30 on; only
        // the 20 to 30 region holds a row, at key 25.
        byte[][] splits = {{10}, {20}, {30}};
        admin.createTable(new HTableDescriptor(name).addFamily(new HColumnDescriptor("f")), splits);
        try (Table table = UTIL.getConnection().getTable(name)) {
            table.put(new Put(new byte[]{25}).addColumn(Bytes.toBytes("f"), new byte[0], new byte[]{1}));
        }
        // An unknown table name must return without throwing and leave the regions table at four
        // regions.
        EmptyRegionsMerger.main(new String[]{"-t", "missing", "-q", "localhost", "-p", port});
        assertEquals(4, admin.getTableRegions(name).size());

        // This run merges all three empty regions, leaving one region that still holds the single
        // row.
        EmptyRegionsMerger.main(new String[]{"-t", "regions", "-w", "30", "-q", "localhost", "-p", port});
        assertEquals(1, admin.getTableRegions(name).size());
        assertEquals(1, UTIL.countRows(name));
    }
}
