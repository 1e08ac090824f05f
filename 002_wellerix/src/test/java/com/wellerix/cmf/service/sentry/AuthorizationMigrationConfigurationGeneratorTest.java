/*
 * Exercises the generator's static filter builder and its Builder. The filter tests pass a
 * database-to-tables map and an export flag to generateMigrationObjects and compare the result
 * with the expected comma-joined string of "db=<db>/tbl=<table>" pairs. The build tests give the
 * Builder a mocked role chain and count the evaluators it produces for export and for import.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hive.HiveCloudReplicationCmdArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;
import org.python.google.common.collect.Maps;

public class AuthorizationMigrationConfigurationGeneratorTest {

  @Test
  public void testExportAllDatabasesAndTables() {
    HiveCloudReplicationCmdArgs args =  new HiveCloudReplicationCmdArgs();
    args.tables = Maps.newHashMap();
    String s = AuthorizationMigrationConfigurationGenerator.generateMigrationObjects(args, true);
    Assert.assertEquals("Wrong filter generated", "db=.*/tbl=.*", s);
  }

  @Test
  public void testImportAllDatabasesAndTables() {
    HiveCloudReplicationCmdArgs args =  new HiveCloudReplicationCmdArgs();
    args.tables = Maps.newHashMap();
    // The same empty map with export=false gives an empty string, so an empty selection turns into
    // "everything" only on export.
    String s = AuthorizationMigrationConfigurationGenerator.generateMigrationObjects(args, false);
    Assert.assertEquals("Wrong filter generated", "", s);
  }

  @Test
  public void testDatabaseAndAllTables() {
    HiveCloudReplicationCmdArgs args =  new HiveCloudReplicationCmdArgs();
    // The table entry is copied as written, regex suffix included, and is not expanded or escaped.
    args.tables = ImmutableMap.of("db1", ImmutableList.of("alltables.*"));
    String s = AuthorizationMigrationConfigurationGenerator.generateMigrationObjects(args, true);
    Assert.assertEquals("Wrong filter generated", "db=db1/tbl=alltables.*", s);
  }

  @Test
  public void testDatabaseAndMultipleTables() {
    HiveCloudReplicationCmdArgs args =  new HiveCloudReplicationCmdArgs();
    args.tables = ImmutableMap.of("db1", ImmutableList.of("table1", "table2"));
    String s = AuthorizationMigrationConfigurationGenerator.generateMigrationObjects(args, true);
    // Each table gets its own db/tbl pair. The pairs are joined by commas with no spaces, and the
    // database name is repeated in each pair.
    Assert.assertEquals("Wrong filter generated", "db=db1/tbl=table1,db=db1/tbl=table2", s);
  }

  @Test
  public void testMultipleDatabasesAndMultipleTables() {
    HiveCloudReplicationCmdArgs args =  new HiveCloudReplicationCmdArgs();
    // ImmutableMap keeps insertion order, so the expected string can list db1, db2 and db3 in a
    // fixed order.
    args.tables = ImmutableMap.of("db1", ImmutableList.of("table1", "table2"), "db2", ImmutableList.of("table21", "table22"), "db3", ImmutableList.of("table31", "table32"));
    String s = AuthorizationMigrationConfigurationGenerator.generateMigrationObjects(args, true);
    Assert.assertEquals("Wrong filter generated", "db=db1/tbl=table1,db=db1/tbl=table2,db=db2/tbl=table21,db=db2/tbl=table22,db=db3/tbl=table31,db=db3/tbl=table32", s);
  }

  /**
   * Mocks the chain role -> service -> cluster so that a lookup of the cluster display name
   * through the role returns "Cluster 1". Any other call on these mocks returns Mockito's default
   * values.
   */
  private DbRole mockRoleForBuildTests() {
    DbCluster cluster = Mockito.mock(DbCluster.class);
    DbService service = Mockito.mock(DbService.class);
    DbRole role = Mockito.mock(DbRole.class);

    Mockito.when(role.getService()).thenReturn(service);
    Mockito.when(service.getCluster()).thenReturn(cluster);
    Mockito.when(cluster.getDisplayName()).thenReturn("Cluster 1");

    return role;
  }

  @Test
  public void testBuildForExport() {
    DbRole role = mockRoleForBuildTests();

    AuthorizationMigrationConfigurationGenerator.Builder builder = new AuthorizationMigrationConfigurationGenerator.Builder(true, role);
    builder.targetServices("HIVE")
       .outputFileName("/a/b/stuff")
       .migrationObjects("more-stuff")
       .dryRun(true);

    AuthorizationMigrationConfigurationGenerator generator = builder.build();

    // Only the number of evaluators is asserted. An export build with target services, output
    // file, migration objects and dry run is expected to give four.
    Assert.assertEquals(4, generator.getEvaluators().size());
  }

  @Test
  public void testBuildForImport() {
    DbRole role = mockRoleForBuildTests();

    AuthorizationMigrationConfigurationGenerator.Builder builder = new AuthorizationMigrationConfigurationGenerator.Builder(false, role);
    builder.outputFileName("/a/b/stuff")
       .migrationObjects("more-stuff")
       .dryRun(true)
       .cloudPathPrefix("s3a://some-bucket")
       .skipUrlPermissions(false)
       .filter("some-filter");

    AuthorizationMigrationConfigurationGenerator generator = builder.build();

    // An import build sets six options, including the cloud path prefix, URL-permission skipping
    // and the filter, and is expected to give eight evaluators.
    Assert.assertEquals(8, generator.getEvaluators().size());
  }
}
