/*
 * Adapts the CDH3 hbck tool to the common HBaseFsck interface. connect and onlineHbck pass
 * through, with ZooKeeper exceptions rewrapped in the common type. setErrorReporter uses
 * reflection to install an ErrorReporterShim in hbck's private errors field. generateTableSummary
 * reads hbck's private table map and flag the same way and uses that shim to decide which tables
 * are inconsistent. For that reason, setErrorReporter must be called before generateTableSummary.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ErrorReporterMirror;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.KeeperException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.SortedMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.HServerAddress;

public class HBaseFsckImpl implements HBaseFsck {

  private final org.apache.hadoop.hbase.util.HBaseFsck fsck;
  /**
   * Set only by setErrorReporter; it stays null until then, and generateTableSummary dereferences
   * it.
   */
  private org.apache.hadoop.hbase.util.HBaseFsck.ErrorReporter translator;

  public HBaseFsckImpl(org.apache.hadoop.hbase.util.HBaseFsck fsck) {
    Preconditions.checkNotNull(fsck);
    this.fsck = fsck;
  }

  @Override
  public void connect() throws IOException {
    fsck.connect();

  }

  @Override
  public int onlineHbck() throws KeeperException, InterruptedException,
      IOException {
    try {
      return fsck.onlineHbck();
    } catch (org.apache.zookeeper.KeeperException e) {
      // Keeps the message and cause but moves the exception into the common type that the
      // interface declares.
      throw new com.wellerix.cmf.cdhclient.common.hbase.KeeperException(e
          .getMessage(), e);
    }
  }

  @Override
  public void setErrorReporter(ErrorReporterMirror errorReporter)
      throws SecurityException, NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException {
    translator = new ErrorReporterShim(errorReporter);
    // Swap the private error reporter of hbck for the shim.
    Field errorField = fsck.getClass().getDeclaredField("errors");
    errorField.setAccessible(true);
    errorField.set(fsck, translator);
  }

  @Override
  public String generateTableSummary() throws SecurityException,
      NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
    String summary = "";
    // Relies on hbck's private field names. getDeclaredField looks only at the runtime class, so
    // it throws NoSuchFieldException if that class does not itself declare the field, including
    // when the object is a subclass.
    Field tablesInfoField = fsck.getClass().getDeclaredField("tablesInfo");
    tablesInfoField.setAccessible(true);
    SortedMap<String, org.apache.hadoop.hbase.util.HBaseFsck.TableInfo> tablesInfo =
        (SortedMap<String, org.apache.hadoop.hbase.util.HBaseFsck.TableInfo>) tablesInfoField
        .get(fsck);
    Field multiTableDescFoundField = fsck.getClass().getDeclaredField("multiTableDescFound");
    multiTableDescFoundField.setAccessible(true);
    boolean multiTableDescFound = multiTableDescFoundField.getBoolean(fsck);
    summary += "Summary:\n";
    if (multiTableDescFound) {
      summary += "  Multiple table descriptors were found.\n"
          + "    You can ignore it if your cluster is working fine.\n"
          + "    To fix it, please re-run hbck with option -fixTableDesc\n\n";
    }
    // Tables come in the sorted map's key order. For example, a table t1 with no reported errors
    // and 3 regions adds "  t1 is okay.", then "    Number of regions: 3", then "    Deployed on:
    // " followed by a line of servers, each preceded by a space.
    for (org.apache.hadoop.hbase.util.HBaseFsck.TableInfo tInfo : tablesInfo.values()) {
      if (translator.tableHasErrors(tInfo)) {
        summary += "Table " + tInfo.getName() + " is inconsistent.\n";
      } else {
        summary += "  " + tInfo.getName() + " is okay.\n";
      }
      summary += "    Number of regions: " + tInfo.getNumRegions() + "\n";
      summary += "    Deployed on: \n";
      Field deployedOnField = tInfo.getClass().getDeclaredField("deployedOn");
      deployedOnField.setAccessible(true);
      // deployedOn is a private TreeSet, so servers print in its sort order.
      TreeSet<HServerAddress> deployedOn = (TreeSet<HServerAddress>) deployedOnField.get(tInfo);
      for (HServerAddress server : deployedOn) {
        summary += " " + server.toString();
      }
      summary += "\n";
    }
    return summary;
  }


  @Override
  public void setCheckHdfs(boolean checking) {
    // Intentionally a no-op.
    
  }
 
}
