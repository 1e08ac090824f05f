package com.wellerix.enterprise.dbutil;

/**
 * PostgreSQL, external or the embedded one that the installer sets up.
 */
public class PostgresqlHandler extends DatabaseHandler {

  /** The port of the embedded PostgreSQL server. */
  public static final Long EMBEDDED_DB_PORT = 7432L;

  public PostgresqlHandler() {
    super("jdbc:postgresql://", 5432L, true);
  }
}
