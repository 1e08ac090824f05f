/*
 * Builds one digest-authentication password line from two configured parameters. The line holds
 * the user name, a realm of "impala@" plus the role's host name, and the MD5 hex of
 * "user:realm:password".
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Creates a password file line for digest authentication, made of the user,
 * the realm and the MD5 hash of "user:realm:password".
 */
public class HtPasswordFileEvaluator extends AbstractConfigEvaluator {

  private StringParamSpec userPS;
  private StringParamSpec passwordPS;

  public HtPasswordFileEvaluator(StringParamSpec userPS, StringParamSpec passwordPS) {
    super(null, null);
    this.userPS = userPS;
    this.passwordPS = passwordPS;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh,
                                                 Map<String, Object> configs,
                                                 String propertyName) throws ConfigGenException {
    String user = userPS.extract(configs);
    // A missing role or an empty user gives an empty list, so no line is emitted at all.
    if (role == null || Strings.isNullOrEmpty(user)) {
      return Collections.emptyList();
    }

    String password = passwordPS.extract(configs);
    String hostName = role.getHost().getName();
    String realm = String.format("impala@%s", hostName);
    // A null password is hashed as empty. For example, user "admin" on host "h1" hashes
    // "admin:impala@h1:" and yields "admin:impala@h1:" followed by 32 hex digits.
    String digest = String.format("%s:%s:%s", user, realm, Strings.nullToEmpty(password));
    String md5Digest = DigestUtils.md5Hex(digest);
    String htpasswdLine = String.format("%s:%s:%s", user, realm, md5Digest);
    return ImmutableList.of(new EvaluatedConfig("unused", htpasswdLine));
  }
}
