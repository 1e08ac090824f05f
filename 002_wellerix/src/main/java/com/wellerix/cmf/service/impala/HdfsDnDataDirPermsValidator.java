/*
 * Validates, at service scope and only when Impala short-circuit reads are on, whether Impala's
 * process can reach the data directories of a non-secure HDFS. It finds HDFS through Impala's
 * dependency chain, collects the DataNode-equivalent role config groups that support the data
 * directory permission config, and compares the HDFS and Impala process users, then groups,
 * against each group's configured mode. Results are check or warning validations, never errors;
 * any exception during the check becomes a single warning. An empty list means the check does not
 * apply.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsDnDataDirPermsValidator
    extends AbstractParamSpecValidator<Boolean> {

  private static final Logger LOG =
      LoggerFactory.getLogger(HdfsDnDataDirPermsValidator.class);

  /**
   * In Unix modes 755 gives read and execute to group and others, while 750 gives them to the
   * group only; each mode is also accepted with a leading zero.
   */
  @VisibleForTesting
  static final String IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE = "755";

  @VisibleForTesting
  static final String IMPALA_DN_DIR_GROUP_ACCESS_MODE = "750";

  // The HDFS DataNode Data Directory Permissions config's directive specifies
  // the mode as an octal string with 3 or 4 digits.
  private static final List<String>
      IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE_OPTIONS =
          ImmutableList.of(IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE,
          "0" + IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE);

  private static final List<String> IMPALA_DN_DIR_GROUP_ACCESS_MODE_OPTIONS =
      ImmutableList.of(IMPALA_DN_DIR_GROUP_ACCESS_MODE,
      "0" + IMPALA_DN_DIR_GROUP_ACCESS_MODE);

  public HdfsDnDataDirPermsValidator() {
    super(ImpalaParams.IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT, true,
        "short_circuit_reads_data_directory_permissions_validator");
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr, ValidationContext context,
      Release serviceVersion, Map<String, String> impalaConfigsMap,
      Boolean impaladScrEnabled) throws ParamParseException {

    // Nothing is reported below service scope or when short-circuit reads are off.
    if (context.getLevel() != Enums.ConfigScope.SERVICE || !impaladScrEnabled) {
      return Collections.emptyList();
    }

    ParamSpec<String> ps = HdfsParams.DFS_DATANODE_DATA_DIR_PERM;

    // Any exception in this block, including parse failures and runtime errors, is logged and
    // turned into the single warning returned after the try.
    try {
      DbService impala = context.getService();
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      // No HDFS reachable through Impala's dependency chain means there is nothing to check.
      HdfsConnector hdfsConnector = DependencyUtils
          .createDependencyConnectorFromChain(impala, shr, cmfEM,
              HdfsConnector.TYPE);
      if (hdfsConnector == null) {
        return Collections.emptyList();
      }

      DbService hdfs = hdfsConnector.getService();
      ServiceHandler sh = shr.get(hdfs);
      if (sh.requiresCredentials(cmfEM, hdfs)) {
        // HDFS is in secure mode.
        return Collections.emptyList();
      }

      // Only groups whose role type supports the permission config are examined; none means no
      // result.
      Set<DbRoleConfigGroup> dnRcgs = getDnRcgsWithDataDirPerms(hdfs, sh);
      if (dnRcgs.isEmpty()) {
        return Collections.emptyList();
      }

      Map<String, String> hdfsConfigsMap = hdfs.getServiceConfigsMap();
      String hdfsUser = HdfsParams.HDFS_PROCESS_USER_NAME
          .extractFromStringMap(hdfsConfigsMap, hdfs.getServiceVersion());

      String impalaUser = ImpalaParams.IMPALA_PROCESS_USER_NAME
          .extractFromStringMap(impalaConfigsMap, impala.getServiceVersion());

      // When both services run as the same user, one success check is returned and no group mode
      // is examined.
      if (hdfsUser.equals(impalaUser)) {
        MessageWithArgs msg = MessageWithArgs
            .of("message.impala.hdfsDnDataDirPerms.validationSuccessSameUsers");
        return ImmutableList.of(Validation.check(context, msg));
      }

      ImmutableList.Builder<Validation> b = ImmutableList.builder();
      // Groups are visited in set order and the loop stops at the first group whose mode is 750 or
      // outside the 755 forms; groups with 755 or 0755 are passed over, so modes 755 then 700 give
      // one warning naming the 700 group.
      for (DbRoleConfigGroup rcg : dnRcgs) {
        Map<String, String> hdfsRcgConfigsMap = hdfs.getServiceConfigsMap(rcg);
        String dnRcgDataDirPerms = ps.extractFromStringMap(hdfsRcgConfigsMap,
            hdfs.getServiceVersion());
        // With 750 only group members can read, so the result depends on the process groups: equal
        // groups give a check, different groups a warning.
        if (IMPALA_DN_DIR_GROUP_ACCESS_MODE_OPTIONS
            .contains(dnRcgDataDirPerms)) {
          String hdfsGroup = HdfsParams.HDFS_PROCESS_GROUP_NAME
              .extractFromStringMap(hdfsConfigsMap, hdfs.getServiceVersion());
          String impalaGroup = ImpalaParams.IMPALA_PROCESS_GROUP_NAME
              .extractFromStringMap(impalaConfigsMap, impala.getServiceVersion());
          if (hdfsGroup.equals(impalaGroup)) {
            MessageWithArgs msg = MessageWithArgs.of(
                "message.impala.hdfsDnDataDirPerms.validationSuccessSameGroups",
                ps.getDisplayName(), IMPALA_DN_DIR_GROUP_ACCESS_MODE);
            b.add(Validation.check(context, msg));
          } else {
            MessageWithArgs msg = MessageWithArgs.of(
                "message.impala.hdfsDnDataDirPerms"
                    + ".validationWarningCheckAccessibleGroups",
                ps.getDisplayName(), IMPALA_DN_DIR_GROUP_ACCESS_MODE);
            b.add(Validation.warning(context, msg));
          }
          break;
        } else if (!IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE_OPTIONS
            .contains(dnRcgDataDirPerms)) {
          MessageWithArgs msg = MessageWithArgs.of(
              "message.impala.hdfsDnDataDirPerms"
                  + ".validationWarningCheckAccessibleUsers",
              ps.getDisplayName(), IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE,
              rcg.getDisplayName(), dnRcgDataDirPerms);
          b.add(Validation.warning(context, msg));
          break;
        }
      }

      // The builder is still empty only when every group had 755 or 0755, which yields one success
      // check.
      if (b.build().isEmpty()) {
        MessageWithArgs msg = MessageWithArgs.of(
            "message.impala.hdfsDnDataDirPerms.validationSuccess",
            ps.getDisplayName(), IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE);
        b.add(Validation.check(context, msg));
      }
      return b.build();
    } catch (Exception e) {
      // Don't fail the validation if an exception arises. Warn instead.
      LOG.warn(
          "Unable to verify whether HDFS DataNode Data Directory Permissions"
              + " are " + IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE
              + " in non-secure mode.", e);
    }
    // Warn the user to have this be checked manually and fixed.
    return ImmutableList.of(Validation.warning(context, MessageWithArgs.of(
          "message.impala.hdfsDnDataDirPerms.validationException",
          ps.getDisplayName(), IMPALA_DN_DIR_USER_GROUP_ACCESS_MODE)));
  }

  /**
   * This method returns the HDFS DataNode role config groups that support the
   * data directory permissions config.
   */
  private Set<DbRoleConfigGroup> getDnRcgsWithDataDirPerms(DbService hdfs,
      ServiceHandler hdfsSh) {
    // ConfigLocator decides DataNode equivalence from the service and role type; the role
    // handler's spec must also contain the permission param. ImmutableSet keeps insertion order,
    // so the caller's loop follows getRoleConfigGroups order.
    ImmutableSet.Builder<DbRoleConfigGroup> builder = ImmutableSet.builder();
    for (DbRoleConfigGroup rcg : hdfs.getRoleConfigGroups()) {
      ConfigLocator loc = ConfigLocator.getConfigLocator(
          hdfs.getServiceType(), rcg.getRoleType());
      if (HdfsServiceHandler.isDataNodeEquivalent(loc) &&
          hdfsSh.getRoleHandler(rcg.getRoleType()).getConfigSpec()
              .containsParam(HdfsParams.DFS_DATANODE_DATA_DIR_PERM)) {
        builder.add(rcg);
      }
    }
    return builder.build();
  }
}
