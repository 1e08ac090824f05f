/*
 * Defines the fixed set of in-memory tables and, from each table's ordered typed columns, builds
 * the CREATE TABLE and INSERT statements the driver runs. Each constant has a name, a hidden flag
 * and its columns; the constructor derives the column names and both SQL strings once. ALL_TABLES
 * lists every table name in declaration order, hidden ones included.
 */
package com.wellerix.syssql;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public enum SysSQLTable {
  PROCESSES("processes",
      Column.of("hostname", ColumnType.STRING),
      Column.of("pid", ColumnType.INTEGER),
      Column.of("name", ColumnType.STRING),
      Column.of("cmdline", ColumnType.STRING),
      Column.of("create_time", ColumnType.STRING),
      Column.of("exe", ColumnType.STRING),
      Column.of("cwd", ColumnType.STRING),
      Column.of("gid", ColumnType.INTEGER),
      Column.of("ppid", ColumnType.INTEGER),
      Column.of("uid", ColumnType.INTEGER),
      Column.of("username", ColumnType.STRING),
      Column.of("cpu_user", ColumnType.FLOAT),
      Column.of("cpu_system", ColumnType.FLOAT),
      Column.of("mem_rss", ColumnType.INTEGER),
      Column.of("mem_vms", ColumnType.INTEGER)
  ),

  THREADS("threads",
      Column.of("hostname", ColumnType.STRING),
      Column.of("pid", ColumnType.INTEGER),
      Column.of("tid", ColumnType.INTEGER),
      Column.of("cpu_user", ColumnType.FLOAT),
      Column.of("cpu_system", ColumnType.FLOAT)
  ),

  CONNECTIONS("connections",
      Column.of("hostname", ColumnType.STRING),
      Column.of("pid", ColumnType.INTEGER),
      Column.of("fd", ColumnType.INTEGER),
      Column.of("family", ColumnType.STRING),
      Column.of("type", ColumnType.STRING),
      Column.of("local_host", ColumnType.STRING),
      Column.of("local_port", ColumnType.STRING),
      Column.of("remote_host", ColumnType.STRING),
      Column.of("remote_port", ColumnType.STRING),
      Column.of("status", ColumnType.STRING)
  ),

  /**
   * Passes hidden as true; this and the next constant are the only ones that do, and the rest get
   * false from the shorter constructor.
   */
  ZERO_THROUGH_NINE("zero_through_nine", true,
      Column.of("hostname", ColumnType.STRING),
      Column.of("i", ColumnType.INTEGER)),

  ONE_THROUGH_TEN_THOUSAND("one_through_ten_thousand", true,
      Column.of("hostname", ColumnType.STRING),
      Column.of("i", ColumnType.INTEGER)),

  HOSTS("hosts",
      Column.of("hostname", ColumnType.STRING),
      Column.of("os", ColumnType.STRING),
      Column.of("os_version", ColumnType.STRING),
      Column.of("uptime", ColumnType.STRING),
      Column.of("num_cpus", ColumnType.INTEGER)
  ),

  MOUNTS("mounts",
      Column.of("hostname", ColumnType.STRING),
      Column.of("device", ColumnType.STRING),
      Column.of("mountpoint", ColumnType.STRING),
      Column.of("fstype", ColumnType.STRING),
      Column.of("total", ColumnType.INTEGER),
      Column.of("used", ColumnType.INTEGER),
      Column.of("free", ColumnType.INTEGER)
  ),

  NETWORK_INTERFACES("network_interfaces",
      Column.of("hostname", ColumnType.STRING),
      Column.of("iface", ColumnType.STRING),
      Column.of("hw_addr", ColumnType.STRING),
      Column.of("inet_addr", ColumnType.STRING),
      Column.of("inet_bcast", ColumnType.STRING),
      Column.of("inet_mask", ColumnType.STRING),
      Column.of("inet6_addr", ColumnType.STRING),
      Column.of("inet6_bcast", ColumnType.STRING),
      Column.of("inet6_mask", ColumnType.STRING)
  );

  /**
   * Maps each column type to the SQL type text written into CREATE TABLE.
   */
  private static enum ColumnType {
    STRING("VARCHAR (32672)"),
    INTEGER("BIGINT"),
    FLOAT("DOUBLE");

    private String derbyType;

    ColumnType(String derbyType) {
      this.derbyType = derbyType;
    }

    public String toDerbyType() {
      return derbyType;
    }
  }

  /**
   * Filled by the static block at the end, which runs after every constant has been built, so
   * values() is complete.
   */
  public static final List<String> ALL_TABLES;

  private final String name;
  private final String creationStatement;
  private final String insertStatement;
  private final List<String> columnNames;
  private final boolean hidden;

  SysSQLTable(String name, Column... columns) {
    // Tables declared without the flag are not hidden.
    this(name, false, columns);
  }

  SysSQLTable(String name, boolean hidden, Column... columns) {
    this.name = name;
    this.hidden = hidden;
    // Names keep declaration order, the same order the insert placeholders bind in.
    ImmutableList.Builder<String> columnNameBuilder = ImmutableList.builder();
    for (Column col : columns) {
      columnNameBuilder.add(col.name);
    }
    this.columnNames = columnNameBuilder.build();
    this.creationStatement = buildCreationStatement(name, columns);
    this.insertStatement = buildInsertStatement(name, columns);
  }

  /**
   * For THREADS this yields "CREATE TABLE threads(hostname VARCHAR (32672), pid BIGINT, tid
   * BIGINT, cpu_user DOUBLE, cpu_system DOUBLE)".
   */
  static String buildCreationStatement(String name, Column... columns) {
    StringBuilder sb = new StringBuilder();
    sb.append("CREATE TABLE ");
    sb.append(name);
    sb.append("(");
    for (int i = 0; i < columns.length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(columns[i].name);
      sb.append(" ");
      sb.append(columns[i].type.toDerbyType());
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No column list is written, so values bind by position. For 2 columns the loop adds one "?,"
   * and the close adds "?)": "INSERT INTO zero_through_nine VALUES (?,?)".
   */
  static String buildInsertStatement(String name, Column... columns) {
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ");
    sb.append(name);
    sb.append(" VALUES (");
    for (int i = 1; i < columns.length; i++) {
      sb.append("?,");
    }
    sb.append("?)");
    return sb.toString();
  }

  public String getName() {
    return name;
  }

  public String getCreation() {
    return creationStatement;
  }

  public String getInsertStatement() {
    return insertStatement;
  }

  public List<String> getColumnNames() {
    return columnNames;
  }

  public boolean isHidden() {
    return hidden;
  }

  /**
   * Returned as an immutable list so callers cannot change it.
   */
  private static List<String> computeTables() {
    ArrayList<String> ret = Lists.newArrayList();
    for (SysSQLTable t : SysSQLTable.values()) {
      ret.add(t.getName());
    }
    return ImmutableList.copyOf(ret);
  }

  /**
   * Used only while the constants are built; the column array is not stored, only the names and
   * statements derived from it.
   */
  private static class Column {
    private ColumnType type;
    private String name;

    private static Column of(String name, ColumnType type) {
      Column col = new Column();
      col.name = name;
      col.type = type;
      return col;
    }
  }

  static {
    // Runs after the constants exist, because enum constants are initialized before other static
    // fields.
    ALL_TABLES = computeTables();
  }
}
