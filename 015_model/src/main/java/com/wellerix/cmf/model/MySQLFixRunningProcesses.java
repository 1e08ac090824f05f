/*
 * Database upgrade step that, on MySQL only, clears the RUNNING flag on one-off processes whose
 * command is inactive. It first collects the matching process ids with a join query and closes
 * that query's result set and statement. It then updates the rows one id at a time through a
 * batched prepared statement. The Oracle and PostgreSQL hooks do nothing.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

public class MySQLFixRunningProcesses implements DbUpgrade {

  @Override
  public void upgradeMySQL(Connection conn) {
    PreparedStatement pst = null;
    ResultSet rs = null;
    Statement st = null;

    try {
      // Find all processes that are attached to commands that are no longer active.
      st = conn.createStatement();
      rs = st.executeQuery("select "
          + "  PROCESSES.PROCESS_ID "
          + "from "
          + "  COMMANDS, "
          + "  PROCESSES "
          + "where "
          + "  COMMANDS.ACTIVE = 0 "
          + "  and "
          + "  PROCESSES.RUNNING = 1 "
          + "  and "
          + "  COMMANDS.COMMAND_ID = PROCESSES.COMMAND_ID "
          + "  and "
          + "  PROCESSES.ONE_OFF = 1");
      List<Long> procIds = Lists.newArrayList();
      while (rs.next()) {
        procIds.add(rs.getLong(1));
      }

      // The result set and statement are nulled after closing so that the quiet closes in the
      // finally block skip them.
      rs.close();
      rs = null;
      st.close();
      st = null;

      if (!procIds.isEmpty()) {
        // Mark all those processes as not running.
        pst = conn.prepareStatement("update "
            + "  PROCESSES "
            + "set "
            + "  RUNNING = 0 "
            + "where "
            + "  PROCESS_ID = ?");

        int cnt = 0;
        for (Long id : procIds) {
          pst.setLong(1, id);
          pst.addBatch();
          // Flushes every 1000 queued ids. For example, 2500 ids run as batches of 1000 and 1000
          // here, and the remaining 500 run through the check after the loop.
          if (++cnt == 1000) {
            pst.executeBatch();
            pst.clearBatch();
            cnt = 0;
          }
        }
        if (cnt > 0) {
          pst.executeBatch();
        }
      }

    } catch (SQLException sqle) {
      // SQL errors are rethrown unchecked, so a failed step reaches the caller.
      throw Throwables.propagate(sqle);
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(pst);
      DbUtils.closeQuietly(st);
    }
  }

  @Override
  public void upgradeOracle(Connection conn) {
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
  }

}
