/*
 * Reports the outcome of a Hive replication run, bound by JAXB to the hiveReplicationResult root
 * element. It holds the replicated tables and UDFs, per-object errors, an optional nested HDFS
 * data result, and paired expected and processed counters for databases, tables, partitions,
 * functions, indexes and statistics. Each setter stores its argument as given, and nothing links a
 * count to its list or a processed counter to its expected one. All twenty-six fields take part in
 * equals, hashCode and toString, so two results are equal only when every list, counter and nested
 * result matches.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hiveReplicationResult")
public class ApiHiveReplicationResult {
  /**
   * Holds the list reference passed to setTables, not a copy, so the caller's later changes to
   * that list are visible here.
   */
  private List<ApiHiveTable> tables;
  /**
   * Stored independently of tables: setting a list of 5 tables leaves tableCount at whatever was
   * last set, possibly null, since no code here derives one from the other.
   */
  private Integer tableCount;
  /**
   * Like tableCount, set on its own and not derived from the size of impalaUDFs.
   */
  private Integer impalaUDFCount;
  private List<ApiImpalaUDF> impalaUDFs;
  /**
   * Each element holds database, table and UDF names plus error text; errorCount is a separate
   * field and is not computed from this list's size.
   */
  private List<ApiHiveReplicationError> errors;
  private Boolean dryRun;
  /**
   * Declared as Object, so any type can be stored; equals and hashCode defer to that object's own
   * methods, and toString prints its toString.
   */
  private Object phase;
  private String runAsUser;
  private Boolean statsAvailable;
  private Integer errorCount;
  /**
   * Nested result that is compared and hashed through its own equals and hashCode, so its fields
   * also decide whether two results are equal.
   */
  private ApiHdfsReplicationResult dataReplicationResult;
  /**
   * First of six expected counters; each pairs with the processed counter of the same prefix
   * below, and all twelve are boxed Integers that read null until set.
   */
  private Integer dbExpected;
  private Integer tableExpected;
  private Integer partitionExpected;
  private Integer functionExpected;
  private Integer indexExpected;
  private Integer statsExpected;
  /**
   * Nothing here limits a processed counter to its expected value; for instance tableProcessed 12
   * with tableExpected 10 is stored as given.
   */
  private Integer dbProcessed;
  private Integer tableProcessed;
  private Integer partitionProcessed;
  private Integer functionProcessed;
  private Integer indexProcessed;
  private Integer statsProcessed;
  private String logPath;
  private String directoryForMetadata;
  private List<ApiHiveUDF> hiveUDFs;

  public ApiHiveReplicationResult() {
  }

  public List<ApiHiveTable> getTables() {
    return tables;
  }

  public void setTables(List<ApiHiveTable> tables) {
    this.tables = tables;
  }

  public Integer getTableCount() {
    return tableCount;
  }

  public void setTableCount(Integer tableCount) {
    this.tableCount = tableCount;
  }

  public Integer getImpalaUDFCount() {
    return impalaUDFCount;
  }

  public void setImpalaUDFCount(Integer impalaUDFCount) {
    this.impalaUDFCount = impalaUDFCount;
  }

  public List<ApiImpalaUDF> getImpalaUDFs() {
    return impalaUDFs;
  }

  public void setImpalaUDFs(List<ApiImpalaUDF> impalaUDFs) {
    this.impalaUDFs = impalaUDFs;
  }

  public List<ApiHiveReplicationError> getErrors() {
    return errors;
  }

  public void setErrors(List<ApiHiveReplicationError> errors) {
    this.errors = errors;
  }

  /**
   * Returns Boolean, so it yields null when dryRun was never set; using the result directly in an
   * if statement then throws NullPointerException on unboxing.
   */
  public Boolean isDryRun() {
    return dryRun;
  }

  public void setDryRun(Boolean dryRun) {
    this.dryRun = dryRun;
  }

  public Object getPhase() {
    return phase;
  }

  /**
   * Accepts any object, including null; the value is stored as is and used by equals, hashCode and
   * toString.
   */
  public void setPhase(Object phase) {
    this.phase = phase;
  }

  public String getRunAsUser() {
    return runAsUser;
  }

  public void setRunAsUser(String runAsUser) {
    this.runAsUser = runAsUser;
  }

  /**
   * Same nullable Boolean as isDryRun: unboxing an unset value throws NullPointerException.
   */
  public Boolean isStatsAvailable() {
    return statsAvailable;
  }

  public void setStatsAvailable(Boolean statsAvailable) {
    this.statsAvailable = statsAvailable;
  }

  public Integer getErrorCount() {
    return errorCount;
  }

  public void setErrorCount(Integer errorCount) {
    this.errorCount = errorCount;
  }

  public ApiHdfsReplicationResult getDataReplicationResult() {
    return dataReplicationResult;
  }

  public void setDataReplicationResult(ApiHdfsReplicationResult dataReplicationResult) {
    this.dataReplicationResult = dataReplicationResult;
  }

  public Integer getDbExpected() {
    return dbExpected;
  }

  public void setDbExpected(Integer dbExpected) {
    this.dbExpected = dbExpected;
  }

  public Integer getTableExpected() {
    return tableExpected;
  }

  public void setTableExpected(Integer tableExpected) {
    this.tableExpected = tableExpected;
  }

  public Integer getPartitionExpected() {
    return partitionExpected;
  }

  public void setPartitionExpected(Integer partitionExpected) {
    this.partitionExpected = partitionExpected;
  }

  public Integer getFunctionExpected() {
    return functionExpected;
  }

  public void setFunctionExpected(Integer functionExpected) {
    this.functionExpected = functionExpected;
  }

  public Integer getIndexExpected() {
    return indexExpected;
  }

  public void setIndexExpected(Integer indexExpected) {
    this.indexExpected = indexExpected;
  }

  public Integer getStatsExpected() {
    return statsExpected;
  }

  public void setStatsExpected(Integer statsExpected) {
    this.statsExpected = statsExpected;
  }

  public Integer getDbProcessed() {
    return dbProcessed;
  }

  public void setDbProcessed(Integer dbProcessed) {
    this.dbProcessed = dbProcessed;
  }

  public Integer getTableProcessed() {
    return tableProcessed;
  }

  public void setTableProcessed(Integer tableProcessed) {
    this.tableProcessed = tableProcessed;
  }

  public Integer getPartitionProcessed() {
    return partitionProcessed;
  }

  public void setPartitionProcessed(Integer partitionProcessed) {
    this.partitionProcessed = partitionProcessed;
  }

  public Integer getFunctionProcessed() {
    return functionProcessed;
  }

  public void setFunctionProcessed(Integer functionProcessed) {
    this.functionProcessed = functionProcessed;
  }

  public Integer getIndexProcessed() {
    return indexProcessed;
  }

  public void setIndexProcessed(Integer indexProcessed) {
    this.indexProcessed = indexProcessed;
  }

  public Integer getStatsProcessed() {
    return statsProcessed;
  }

  public void setStatsProcessed(Integer statsProcessed) {
    this.statsProcessed = statsProcessed;
  }

  public String getLogPath() {
    return logPath;
  }

  public void setLogPath(String logPath) {
    this.logPath = logPath;
  }

  public String getDirectoryForMetadata() {
    return directoryForMetadata;
  }

  public void setDirectoryForMetadata(String directoryForMetadata) {
    this.directoryForMetadata = directoryForMetadata;
  }

  public List<ApiHiveUDF> getHiveUDFs() {
    return hiveUDFs;
  }

  public void setHiveUDFs(List<ApiHiveUDF> hiveUDFs) {
    this.hiveUDFs = hiveUDFs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact runtime class, so an instance of any subclass never equals a plain
    // ApiHiveReplicationResult.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHiveReplicationResult that = (ApiHiveReplicationResult) o;
    // List fields compare element by element in order, so the same tables in a different order
    // make two results unequal.
    return Objects.equal(tables, that.tables) &&
        Objects.equal(tableCount, that.tableCount) &&
        Objects.equal(impalaUDFCount, that.impalaUDFCount) &&
        Objects.equal(impalaUDFs, that.impalaUDFs) &&
        Objects.equal(errors, that.errors) &&
        Objects.equal(dryRun, that.dryRun) &&
        Objects.equal(phase, that.phase) &&
        Objects.equal(runAsUser, that.runAsUser) &&
        Objects.equal(statsAvailable, that.statsAvailable) &&
        Objects.equal(errorCount, that.errorCount) &&
        Objects.equal(dataReplicationResult, that.dataReplicationResult) &&
        Objects.equal(dbExpected, that.dbExpected) &&
        Objects.equal(tableExpected, that.tableExpected) &&
        Objects.equal(partitionExpected, that.partitionExpected) &&
        Objects.equal(functionExpected, that.functionExpected) &&
        Objects.equal(indexExpected, that.indexExpected) &&
        Objects.equal(statsExpected, that.statsExpected) &&
        Objects.equal(dbProcessed, that.dbProcessed) &&
        Objects.equal(tableProcessed, that.tableProcessed) &&
        Objects.equal(partitionProcessed, that.partitionProcessed) &&
        Objects.equal(functionProcessed, that.functionProcessed) &&
        Objects.equal(indexProcessed, that.indexProcessed) &&
        Objects.equal(statsProcessed, that.statsProcessed) &&
        Objects.equal(logPath, that.logPath) &&
        Objects.equal(directoryForMetadata, that.directoryForMetadata) &&
        Objects.equal(hiveUDFs, that.hiveUDFs);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields compared in equals, keeping the two consistent; list fields hash
    // by content, so changing a stored list after putting the result in a HashSet makes it
    // unfindable.
    return Objects.hashCode(tables, tableCount, impalaUDFCount, impalaUDFs, errors, dryRun, phase, runAsUser, statsAvailable, errorCount, dataReplicationResult, dbExpected, tableExpected, partitionExpected, functionExpected, indexExpected, statsExpected, dbProcessed, tableProcessed, partitionProcessed, functionProcessed, indexProcessed, statsProcessed, logPath, directoryForMetadata, hiveUDFs);
  }

  @Override
  public String toString() {
    // Prints every field, including full lists, so the output grows with the number of tables,
    // UDFs and errors held.
    return MoreObjects.toStringHelper(this)
        .add("tables", tables)
        .add("tableCount", tableCount)
        .add("impalaUDFCount", impalaUDFCount)
        .add("impalaUDFs", impalaUDFs)
        .add("errors", errors)
        .add("dryRun", dryRun)
        .add("phase", phase)
        .add("runAsUser", runAsUser)
        .add("statsAvailable", statsAvailable)
        .add("errorCount", errorCount)
        .add("dataReplicationResult", dataReplicationResult)
        .add("dbExpected", dbExpected)
        .add("tableExpected", tableExpected)
        .add("partitionExpected", partitionExpected)
        .add("functionExpected", functionExpected)
        .add("indexExpected", indexExpected)
        .add("statsExpected", statsExpected)
        .add("dbProcessed", dbProcessed)
        .add("tableProcessed", tableProcessed)
        .add("partitionProcessed", partitionProcessed)
        .add("functionProcessed", functionProcessed)
        .add("indexProcessed", indexProcessed)
        .add("statsProcessed", statsProcessed)
        .add("logPath", logPath)
        .add("directoryForMetadata", directoryForMetadata)
        .add("hiveUDFs", hiveUDFs)
        .toString();
  }
}
