/*
 * Builds the DDL script for a persistence unit in memory through JPA schema generation. It then
 * runs the script line by line on a freshly named in-memory H2 database and fails the test on the
 * first statement the database rejects.
 */
package com.wellerix.enterprise;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Persistence;

import org.junit.Assert;

/**
 * Checks that the schema that Hibernate generates for a persistence unit
 * can be created: the DDL script is generated and run on an empty in-memory
 * database.
 */
public class HsqlSchemaExportUtil {

  private HsqlSchemaExportUtil() {
  }

  public static void checkSchemaExport(String persistenceUnit, Map<String, String> properties) {
    StringWriter script = new StringWriter();
    Map<String, Object> props = new HashMap<String, Object>(properties);
    // Action none leaves every database alone, so only the script target is written.
    props.put("javax.persistence.schema-generation.database.action", "none");
    props.put("javax.persistence.schema-generation.scripts.action", "create");
    props.put("javax.persistence.schema-generation.scripts.create-target", script);
    // Unformatted SQL keeps each statement on one line, which the line split below relies on.
    props.put("hibernate.format_sql", "false");
    Persistence.generateSchema(persistenceUnit, props);

    // A random suffix gives each call its own empty database.
    String url = "jdbc:h2:mem:schemaexport" + UUID.randomUUID().toString().replace("-", "");
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      for (String line : script.toString().split("\r?\n")) {
        String sql = line.trim();
        if (sql.endsWith(";")) {
          sql = sql.substring(0, sql.length() - 1);
        }
        if (sql.isEmpty()) {
          continue;
        }
        try {
          s.execute(sql);
        } catch (SQLException e) {
          Assert.fail("Schema statement failed: " + sql + ": " + e.getMessage());
        }
      }
    } catch (SQLException e) {
      // Only a failure to connect ends up here, because statement errors have already failed the
      // test above.
      throw new IllegalStateException("Cannot open an in-memory database", e);
    }
  }
}
