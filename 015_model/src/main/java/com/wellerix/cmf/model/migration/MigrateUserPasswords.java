/*
 * Rehashes every stored user password hash by decoding it from hex, running it through further
 * SHA-256 rounds and writing it back as hex. All three database entry points share one routine.
 * That routine first reads the schema's previous version and returns early when the version lies
 * strictly between the two constants. Otherwise it loads all user IDs and hashes into memory, then
 * sends the new values as one update batch. Checked database, decoding and digest errors are
 * rethrown unchecked.
 */
package com.wellerix.cmf.model.migration;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-computes the stored user password hashes by applying further SHA-256 rounds,
 * unless the schema was upgraded from a release between the last affected 4.8
 * version and the first affected 5.0 version.
 */
public class MigrateUserPasswords implements DbUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(MigrateUserPasswords.class);

  private final String ALGORITHM = "SHA-256";
  /**
   * 1024 here; because the loop starts at 1, each hash gets 1023 further digests.
   */
  private final int ITERATIONS = (1 << 10); //1K

  // The last affected 4.8 version
  private final int LAST_AFFECTED_4_8_RELEASE = 4800;

  // The first 5.0 beta version that was affected
  private final int FIRST_AFFECTED_5_0_RELEASE = 5000;

  @Override
  public void upgradeMySQL(Connection con) {
    doUpgrade(con);
  }

  @Override
  public void upgradePostgreSQL(Connection con) {
    doUpgrade(con);
  }

  @Override
  public void upgradeOracle(Connection con) {
    doUpgrade(con);
  }

  private void doUpgrade(Connection con) {
    PreparedStatement pst = null;
    ResultSet rs = null;
    Statement st = null;

    // First, check the old version from the schema version table.
    try {
      st = con.createStatement();
      rs = st.executeQuery("select OLD_VERSION from SCHEMA_VERSION");
      if (rs.next()) {
        int oldVersion = rs.getInt(1);
        // Both bounds are exclusive: an old version of 4900 skips the rehash, while 4800, 5000 or
        // an empty version table falls through and rehashes.
        if (oldVersion > LAST_AFFECTED_4_8_RELEASE && oldVersion < FIRST_AFFECTED_5_0_RELEASE) {
          LOG.info("User passwords already migrated; nothing to do.");
          return;
        }
      }
    } catch (SQLException e) {
      // propagate always throws, so the finally block closes the query before the exception leaves
      // the method.
      Throwables.propagate(e);
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }

    try {

      st = con.createStatement();
      rs = st.executeQuery("select USER_ID, PASSWORD_HASH from USERS");

      // Every row is gathered before the update is prepared, so reading finishes before writing
      // starts; a repeated user ID would keep only its last hash.
      Map<Long, String> hashes = Maps.newHashMap();
      while (rs.next()) {
        hashes.put(rs.getLong(1), rs.getString(2));
      }

      MessageDigest md = MessageDigest.getInstance(ALGORITHM);
      pst = con.prepareStatement("update USERS set PASSWORD_HASH=? where USER_ID=?");

      for (Map.Entry<Long, String> e : hashes.entrySet()) {
        byte[] currentHash = Hex.decodeHex(e.getValue().toCharArray());
        for (int i = 1; i < ITERATIONS; i++) {
          // digest() resets the instance after each call, so one MessageDigest serves every round
          // for every user.
          currentHash = md.digest(currentHash);
        }

        String newHash = Hex.encodeHexString(currentHash);

        pst.setString(1, newHash);
        pst.setLong(2, e.getKey());
        pst.addBatch();
      }

      // The updates are sent together here, only after every hash has been recomputed.
      pst.executeBatch();
    } catch (NoSuchAlgorithmException e) {
      Throwables.propagate(e);
    } catch (DecoderException e) {
      Throwables.propagate(e);
    } catch (SQLException e) {
      Throwables.propagate(e);
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
      DbUtils.closeQuietly(pst);
    }
  }
}
