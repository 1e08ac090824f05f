package com.wellerix.server.web.cmf;

import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.descriptors.DescriptorMessages;
import com.wellerix.cmf.descriptors.JsonBasedMonitoringTypeInitializer;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.components.MonitoringTypesInitializer;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.web.common.NonHtmlTextView;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;

/**
 * What the monitoring roles (event server, host and service monitors) read from the server: the
 * descriptor of the deployment and its fragments, the metric schema, the service descriptors'
 * monitoring types and the credentials of the roles whose web pages and JMX they poll.
 */
@Controller
@RequestMapping("/descriptor/*")
public class DescriptorController extends WebController {
  private static final String JSON = "application/json";
  private static final String TEXT = "text/plain";

  private static final String JMX_TLS_ENABLED = "jmx_tls_enabled";
  private static final List<String> IMPALA_WEBSERVER_CREDENTIALS =
      ImmutableList.of("webserver_htpassword_user", "webserver_htpassword_password");

  @Autowired
  DescriptorFactory descriptorFactory;

  @Autowired
  ScmParamTrackerStore store;

  @Autowired
  private MonitoringTypesInitializer monitoringTypesInitializer;

  /**
   * A fragment of the descriptor with its hash, or a message when the caller's hash is current,
   * the fragment could not be made within the proxy timeout, or making it failed.
   */
  @RequestMapping("fragment.json")
  public View getFragmentJson(@RequestParam("fragmentName") String fragmentName,
      @RequestParam(value = "fragmentHash", required = false) String fragmentHash)
      throws Exception {
    FragmentName name = FragmentName.fromString(fragmentName);
    if (descriptorFactory.getDescriptorFragmentsCache().fragmentMatches(name, fragmentHash)) {
      return text(DescriptorMessages.DESCRIPTOR_HASHES_MATCHED.getMsg());
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      String json = descriptorFactory.getDescriptorFragmentsCache().getFragmentJson(cmfEM, name,
          descriptorFactory, store.get(ScmParams.SCM_PROXY_TIMEOUT));
      if (json == null) {
        return text(DescriptorMessages.DESCRIPTOR_FETCH_TIMED_OUT.getMsg());
      }
      return new NonHtmlTextView(JSON, json);
    } catch (RuntimeException e) {
      LOG.error("Could not generate descriptor fragment " + fragmentName, e);
      return text(DescriptorMessages.DESCRIPTOR_GENERATION_ERROR.getMsg());
    } finally {
      cmfEM.close();
    }
  }

  /** The current hash of each fragment, empty where it is not made yet or outdated. */
  @RequestMapping("fragments.json")
  public View getFragmentHashesJson() throws Exception {
    return new NonHtmlTextView(JSON, JsonUtil2.valueAsString(
        descriptorFactory.getDescriptorFragmentsCache().getCurrentFragmentHashes()));
  }

  /** The deployment's configuration as it was at the given time. */
  @RequestMapping("config.json")
  public View getConfigDescriptorJson(@RequestParam("timestamp") long timestamp) {
    return new NonHtmlTextView(JSON, JsonUtil.valueAsString(getConfigDescriptor(timestamp)));
  }

  @RequestMapping("config.txt")
  public View getConfigDescriptorPlaintext(@RequestParam("timestamp") long timestamp) {
    return new NonHtmlTextView(TEXT,
        JsonUtil.valueAsString(getConfigDescriptor(timestamp), true));
  }

  private ReadOnlyConfigDescriptor getConfigDescriptor(long timestamp) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return descriptorFactory.getReadOnlyConfigDescriptor(cmfEM, timestamp);
    } finally {
      cmfEM.close();
    }
  }

  /** The metric schema, or a message when the caller's hash is the current one. */
  @RequestMapping("metricSchema.json")
  public View getMetricSchemaJson(
      @RequestParam(value = "metricsHash", required = false) String metricsHash) {
    if (metricsHash != null && metricsHash.equals(MetricSchema.getCurrentMetricsHash())) {
      return text(DescriptorMessages.DESCRIPTOR_HASHES_MATCHED.getMsg());
    }
    return new NonHtmlTextView(JSON, MetricSchema.getCurrentMetricsAndHash(false));
  }

  @RequestMapping("healthCsdInfo.json")
  public View getHealthCsdInfoJson() {
    return new NonHtmlTextView(JSON,
        JsonUtil2.valueAsString(monitoringTypesInitializer.getHealthCsdInfo()));
  }

  /** The monitoring types that the installed service descriptors add to the built-in ones. */
  @RequestMapping("nonBuiltInMonitoringTypes.json")
  public View getNonBuiltInMonitoringTypesJson() {
    return new NonHtmlTextView(JSON,
        new JsonBasedMonitoringTypeInitializer().getNonBuiltInMonitoringTypes(false));
  }

  @RequestMapping("zkjmxauth.json")
  public View getZkJmxAuthCredentialsJson() throws ParamParseException {
    return credentialsView(true);
  }

  @RequestMapping("impalaauth.json")
  public View getImpalaAuthCredentialsJson() throws ParamParseException {
    return credentialsView(false);
  }

  private View credentialsView(boolean zooKeeper) throws ParamParseException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return new NonHtmlTextView(JSON, JsonUtil2.valueAsString(zooKeeper
          ? getZkJmxAuthCredentials(cmfEM) : getImpalaAuthCredentials(cmfEM)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The JMX login of each ZooKeeper server whose JMX agent asks for one, by role name; the TLS
   * flag is there only for the servers whose JMX uses TLS.
   */
  Map<String, Map<String, String>> getZkJmxAuthCredentials(CmfEntityManager cmfEM)
      throws ParamParseException {
    Map<String, Map<String, String>> result = Maps.newHashMap();
    for (DbService service : cmfEM.findServicesByType(ZooKeeperServiceHandler.SERVICE_TYPE)) {
      for (DbRole role : service.getRolesWithType(
          ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
        if (!ZooKeeperParams.ENABLE_JMX_AGENT.extract(role)
            || !ZooKeeperParams.ENABLE_JMX_AUTHENTICATION.extract(role)) {
          continue;
        }
        Map<String, String> credentials = Maps.newHashMap();
        credentials.put(ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER.getTemplateName(),
            ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER.extract(role));
        credentials.put(
            ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD.getTemplateName(),
            ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD.extract(role));
        if (ZooKeeperParams.JMX_TLS_ENABLED.extract(role)) {
          credentials.put(JMX_TLS_ENABLED, Boolean.TRUE.toString());
        }
        result.put(role.getName(), credentials);
      }
    }
    return result;
  }

  /** The web server login of each Impala role that has one, by role name. */
  Map<String, Map<String, String>> getImpalaAuthCredentials(CmfEntityManager cmfEM) {
    Map<String, Map<String, String>> result = Maps.newHashMap();
    for (DbService service : cmfEM.findServicesByType(ImpalaServiceHandler.SERVICE_TYPE)) {
      for (DbRole role : service.getRoles()) {
        Map<String, String> credentials = Maps.newHashMap();
        for (String attr : IMPALA_WEBSERVER_CREDENTIALS) {
          String value = role.getConfigValue(attr);
          if (!Strings.isNullOrEmpty(value)) {
            credentials.put(attr, value);
          }
        }
        if (credentials.size() == IMPALA_WEBSERVER_CREDENTIALS.size()) {
          result.put(role.getName(), credentials);
        }
      }
    }
    return result;
  }

  private static View text(String message) {
    return new NonHtmlTextView(TEXT, message);
  }
}
