/*
 * Configures Spring Session's JDBC store and chooses its DataSource. An embedded HSQL database
 * with the Spring Session schema is used when the server database is HSQL or when HA mode is off.
 * Otherwise a DBCP pool connects to the server's own database using the SCM database properties.
 * The transaction manager wraps that DataSource, and cmfSessionRepository re-exposes the
 * repository that @EnableJdbcHttpSession creates.
 */
package com.wellerix.server.cmf.config.components;

import com.wellerix.cmf.Constants;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.session.jdbc.JdbcOperationsSessionRepository;
import org.springframework.session.jdbc.config.annotation.web.http.EnableJdbcHttpSession;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring HTTP session configuration that uses JDBC as the session storage.
 * <p>
 * An embedded HSQL database is used when the server database is HSQL or
 * when persistence is disabled (outside of HA mode).
 */
@Configuration
@EnableJdbcHttpSession
public class JdbcHttpSessionConfiguration {
  /**
   * Overridable by system property; defaults to 10 connections.
   */
  private static final int SPRING_SESSION_JDBC_CONNECTION_POOL_SIZE =
      Integer.getInteger("com.wellerix.server.cmf.config.components.SPRING_SESSION_JDBC_CONNECTION_POOL_SIZE", 10);
  /**
   * Overridable by system property; defaults to 60 seconds.
   */
  private static final int SPRING_SESSION_JDBC_MAX_IDLE_SECONDS =
      Integer.getInteger("com.wellerix.server.cmf.config.components.SPRING_SESSION_JDBC_MAX_IDLE_SECONDS", 60);
  /**
   * Evaluated once at class load, so a later change to HA mode has no effect on this value.
   */
  private static final boolean DISABLE_PERSISTENCE = !Constants.SCM_HA_MODE;

  @Autowired
  private EntityManagerFactory emf;

  @Autowired
  @Lazy
  private JdbcOperationsSessionRepository sessionRepository;

  @Bean
  public DataSource dataSource() throws Exception {
    DbType dbType = DbType.getDatabaseType(emf);
    if (dbType == DbType.HSQL || DISABLE_PERSISTENCE) {
      // continueOnError keeps startup going if the schema script fails partway, for example on
      // tables that already exist.
      EmbeddedDatabase database = new EmbeddedDatabaseBuilder()
          .setType(EmbeddedDatabaseType.HSQL)
          .addScript("org/springframework/session/jdbc/schema-hsqldb.sql")
          .continueOnError(true)
          .build();
      return database;
    } else {
      DatabaseHandler dbHandler = dbType.getDbHandler();
      ORMProperties properties = CommonMain.getScmDbProperties("com.wellerix.cmf");
      String dbHost = properties.getHost();
      String dbName = properties.getName();
      String dbUser = properties.getUser();
      String dbPassword = properties.getPassword();

      BasicDataSource cpds = new BasicDataSource();

      cpds.setDriverClassName(dbType.getJdbcDriver());
      cpds.setUrl(dbHandler.getJdbcUrl(dbHost, dbName));
      cpds.setUsername(dbUser);
      cpds.setPassword(dbPassword);
      // Example: a pool size of 10 gives maxIdle 10 and minIdle 5; a pool size of 1 gives maxIdle
      // 2 and minIdle 1, because 1/2 is 0.
      cpds.setMaxIdle(Math.max(2, SPRING_SESSION_JDBC_CONNECTION_POOL_SIZE));
      cpds.setMinIdle(Math.max(1, SPRING_SESSION_JDBC_CONNECTION_POOL_SIZE / 2));
      // The 1000L multiplier keeps the product in long range; 60 seconds becomes 60000 ms.
      cpds.setMinEvictableIdleTimeMillis(SPRING_SESSION_JDBC_MAX_IDLE_SECONDS * 1000L);
      return cpds;
    }
  }

  @Bean
  public PlatformTransactionManager transactionManager(DataSource dataSource) {
    return new DataSourceTransactionManager(dataSource);
  }

  @Bean
  public SessionRepository<Session> cmfSessionRepository() {
    // Returns the lazily injected repository, typed raw, under the cmfSessionRepository bean name.
    SessionRepository result = sessionRepository;

    return result;
  }
}
