/*
 * Checks, at service scope, that the Impala process user appears in the local path access user
 * list of the HDFS service Impala depends on. validate reads the Impala user from the Impala
 * service config and resolves the HDFS dependency through the service data provider. It then reads
 * the HDFS list and compares the two with isUserPresent. The result holds an error if the user is
 * missing, a warning if any step throws, and a success check otherwise.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsLocalPathAccessUserValidator implements Validator {

  private final ServiceDataProvider sdp;
  private static final Logger LOG = LoggerFactory
      .getLogger(HdfsLocalPathAccessUserValidator.class);

  public HdfsLocalPathAccessUserValidator(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // At any other scope no message is produced at all.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    ParamSpec<List<String>> lpaUserPs = HdfsParams.DFS_LOCAL_PATH_ACCESS_USER;
    // The first property name of the HDFS param spec names the setting in every message, and it is
    // read before the try so the warning path can use it too.
    String lpaUserPropertyName = Iterables.get(lpaUserPs.getPropertyNameMap()
        .values(), 0);
    Collection<Validation> v = Lists.newArrayList();
    try {
      DbService impala = context.getService();
      String impalaUser = ImpalaParams.IMPALA_PROCESS_USER_NAME
          .extractFromStringMap(impala.getServiceConfigsMap(),
              impala.getServiceVersion());

      DbService hdfs = ImpalaParams.HDFS.validateDependentService(sdp, impala,
          false);

      List<String> lpaUser = lpaUserPs.extractFromStringMap(
          hdfs.getServiceConfigsMap(), hdfs.getServiceVersion());
      // An unset HDFS value counts as an empty list, so it yields the missing-user error rather
      // than an exception.
      if (lpaUser == null) {
        lpaUser = Collections.emptyList();
      }
      if (!isUserPresent(lpaUser, impalaUser)) {
        String msg = I18n.t(
            "message.impala.dfs_block_local_path_access_user.validationFailure",
            lpaUserPropertyName,
            StringUtils.defaultIfBlank(
                lpaUserPs.toConfigFileString(lpaUser), "<empty>"),
            StringUtils.defaultIfBlank(impalaUser, "<empty>"));
        v.add(Validation.error(context, msg));
      }
    } catch (Exception e) {
      // Any failure, such as an unresolvable HDFS dependency, becomes a warning instead of an
      // error.
      LOG.warn("Unable to verify if Impala user is same as HDFS local path access user", e);
      v.add(Validation.warning(context, I18n.t("message.impala.localPathAccessUserCheckException",
          lpaUserPropertyName)));
    }
    // The list is still empty only when the user was found and nothing threw.
    if (v.isEmpty()) {
      v.add(Validation.check(context, I18n.t(
          "message.impala.localPathAccessUserCheckSuccess",
          lpaUserPropertyName)));
    }
    return v;
  }

  /**
   * Only list entries are trimmed, and the comparison is case-sensitive, so " impala " in the list
   * matches "impala", while a null user matches nothing.
   */
  private boolean isUserPresent(List<String> userList, String user) {
    for (String userName : userList) {
      if (userName.trim().equals(user)) {
        return true;
      }
    }
    return false;
  }

}
