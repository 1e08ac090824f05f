/*
 * Writes the name and version of the JDBC driver for the server's own database type into the
 * archive as a one-line text file. archive() derives the database type from the entity manager
 * factory, builds a connection context holding only that type, and names the file after the type's
 * properties value. addJdbcDriverVersionToArchive then loads and instantiates the driver class to
 * read its versions, and on any failure it writes an "unknown: ..." line instead, so the file is
 * always added.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.sql.Driver;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the JDBC driver that the server uses for its own database, as
 * TYPE_jdbc_driver_version.txt.
 */
public class JdbcDriverArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(JdbcDriverArchiver.class);

  private final EntityManagerFactory emf;

  public JdbcDriverArchiver(File archiveDir, ServiceDataProvider sdp, EntityManagerFactory emf) {
    super(archiveDir, sdp);
    this.emf = emf;
  }

  @Override
  protected void archive() throws Exception {
    DbType type = DbType.getDatabaseType(emf);
    // Only the type is filled in, because finding the driver class needs nothing else from the
    // context.
    DbConnectionContext dbContext = new DbConnectionContext(type, null, null, null, null, null);
    // The file name follows the type. A type whose properties value is db1 gives
    // db1_jdbc_driver_version.txt.
    addJdbcDriverVersionToArchive(dbContext,
        type.getDbPropertiesValue() + "_jdbc_driver_version.txt");
  }

  @VisibleForTesting
  void addJdbcDriverVersionToArchive(DbConnectionContext dbContext, String pathToFile) {
    String version;
    try {
      version = getJdbcDriverVersion(dbContext);
    } catch (Exception e) {
      LOG.warn("Could not read the JDBC driver version", e);
      // The exception's toString goes into the file, so the bundle still records why the version
      // is missing.
      version = "unknown: " + e;
    }
    // A trailing newline ends the single line.
    addToArchive(pathToFile, version + "\n");
  }

  /**
   * The driver class with its JDBC version and, when its jar names one, the jar's version.
   */
  protected String getJdbcDriverVersion(DbConnectionContext dbContext) throws Exception {
    // Fails when the driver class is not on the classpath or has no public no-argument
    // constructor; the caller catches this.
    Class<?> driverClass = Class.forName(dbContext.getType().getJdbcDriver());
    Driver driver = (Driver) driverClass.getDeclaredConstructor().newInstance();
    // For example, a driver class a.b.Driver reporting major 4 and minor 2 gives "a.b.Driver 4.2".
    String version = driverClass.getName() + " " + driver.getMajorVersion() + "."
        + driver.getMinorVersion();
    Package p = driverClass.getPackage();
    // The implementation version comes from the jar manifest. It is omitted when there is no
    // package or the manifest sets no version.
    if (p != null && p.getImplementationVersion() != null) {
      version += " (" + p.getImplementationVersion() + ")";
    }
    return version;
  }
}
