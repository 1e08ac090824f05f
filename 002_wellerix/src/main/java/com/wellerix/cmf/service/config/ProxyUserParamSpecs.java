package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.util.Locale;
import java.util.Set;

/**
 * The proxy user parameters of Hadoop services: for a user that may impersonate others
 * (hadoop.proxyuser.&lt;user&gt;.hosts and .groups), the hosts it may connect from and the
 * groups whose members it may impersonate. Both default to "*".
 */
public final class ProxyUserParamSpecs {

  /** The display group shared by all proxy user parameters. */
  public static final String PROXY_DISPLAY_GROUP = "config.common.proxy.display_group";

  private static final String PROPERTY_NAME_FORMAT = "hadoop.proxyuser.%s.%s";
  private static final String TEMPLATE_NAME_FORMAT = "%s_proxy_user_%s_list";

  private ProxyUserParamSpecs() {
  }

  /** The users that are given proxy rights, by the name of the user. */
  public enum ProxyUserType {
    HDFS("hdfs"),
    HTTPFS("httpfs"),
    MAPRED("mapred"),
    HIVE("hive"),
    HUE("hue"),
    OOZIE("oozie"),
    HBASE("hbase"),
    IMPALA_LLAMA("llama"),
    KNOX("knox"),
    LIVY("livy"),
    PHOENIX("phoenix"),
    HTTP("HTTP");

    private final String proxyUser;

    ProxyUserType(String proxyUser) {
      this.proxyUser = proxyUser;
    }

    /** The default name of the user. */
    public String getProxyUser() {
      return proxyUser;
    }
  }

  /** The two settings of a proxy user. */
  public enum ProxyParamType {
    HOSTS,
    GROUPS;

    /** The last part of the property name: "hosts" or "groups". */
    public String getParamType() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /** A proxy user parameter of the service type, for all versions. */
  public static StringListParamSpec proxyUserParamSpec(String serviceType,
      ProxyUserType userType, ProxyParamType paramType,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    return proxyUserParamSpec(serviceType, userType, paramType,
        Constants.SERVICE_ALL_VERSIONS_SET, roleTypesToEmitFor);
  }

  /**
   * A proxy user parameter of the service type, for the given versions. E.g. for MAPREDUCE, OOZIE
   * and HOSTS: template name oozie_proxy_user_hosts_list, property
   * hadoop.proxyuser.oozie.hosts, i18n keys config.mapreduce.service.oozie_proxy_user_hosts_list.*.
   */
  public static StringListParamSpec proxyUserParamSpec(String serviceType,
      ProxyUserType userType, ProxyParamType paramType, Set<Range<Release>> versions,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    String templateName = String.format(TEMPLATE_NAME_FORMAT, userType.getProxyUser(),
        paramType.getParamType());
    return StringListParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config." + serviceType.toLowerCase(Locale.ROOT) + ".service."
            + templateName)
        .supportedVersions(String.format(PROPERTY_NAME_FORMAT, userType.getProxyUser(),
            paramType.getParamType()), versions)
        .defaultValue(ImmutableList.of("*"))
        .maxLen(Integer.MAX_VALUE)
        .displayGroupKey(PROXY_DISPLAY_GROUP)
        .roleTypesToEmitFor(roleTypesToEmitFor)
        .clientConfig(true)
        .build();
  }
}
