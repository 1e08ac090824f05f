package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * Names an HBase table: its raw name, its name as a string, its namespace (none before HBase
 * namespaces existed) and whether it is a system table.
 */
public class HTableDescriptor {
  public static final boolean IS_SYSTEM_TABLE = true;

  private final byte[] name;
  private final String nameAsString;
  private final String namespace;
  private final boolean systemTable;

  /**
   * A user table of an HBase without namespaces.
   */
  public HTableDescriptor(byte[] name, String nameAsString) {
    this(name, nameAsString, null, !IS_SYSTEM_TABLE);
  }

  public HTableDescriptor(byte[] name, String nameAsString, boolean systemTable) {
    this(name, nameAsString, null, systemTable);
  }

  public HTableDescriptor(byte[] name, String nameAsString, String namespace,
      boolean systemTable) {
    this.name = name;
    this.nameAsString = nameAsString;
    this.namespace = namespace;
    this.systemTable = systemTable;
  }

  public byte[] getName() {
    return name;
  }

  public String getNameAsString() {
    return nameAsString;
  }

  public String getNamespace() {
    return namespace;
  }

  public boolean isSystemTable() {
    return systemTable;
  }
}
