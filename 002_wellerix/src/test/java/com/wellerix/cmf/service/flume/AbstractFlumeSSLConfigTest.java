/*
 * Builds a Flume agent process under three TLS setups (none, explicit keystore and truststore, and
 * auto-TLS) for subclasses that test the generated SSL settings. The three protected helpers all
 * go through initProcess, which applies only the non-null settings and then has the agent's role
 * handler make the process. The test fixture must already hold a role named agent1.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.scm.ScmParams;

import java.util.ArrayList;

public abstract class AbstractFlumeSSLConfigTest extends AbstractServiceTest {
  /**
   * Passes null for every setting, so nothing is written and the process reflects whatever
   * configuration already exists.
   */
  protected DbProcess initNoTLSProcess(CmfEntityManager cmfEM) {
    return initProcess(cmfEM, null, null, null, null, null, null);
  }

  protected DbProcess initTLSProcess(CmfEntityManager cmfEM,
                                     String keystoreFile,
                                     String keystorePassword,
                                     String truststoreFile,
                                     String truststorePassword) {
    return initProcess(cmfEM, keystoreFile, keystorePassword, truststoreFile, truststorePassword, null, null);
  }

  /**
   * Writes the same literal {{CM_AUTO_TLS}} into all four keystore and truststore fields on the
   * agent's service, and routes the real passwords to the SCM-level auto-TLS settings instead.
   */
  protected DbProcess initAutoTLSProcess(CmfEntityManager cmfEM,
                                         String autoTLSKeystorePassword,
                                         String autoTLSTruststorePassword) {

    return initProcess(
        cmfEM,
        "{{CM_AUTO_TLS}}",
        "{{CM_AUTO_TLS}}",
        "{{CM_AUTO_TLS}}",
        "{{CM_AUTO_TLS}}",
        autoTLSKeystorePassword,
        autoTLSTruststorePassword);
  }

  /**
   * A null argument means that setting is left untouched. The first four values are set on the
   * agent's service and the last two on the SCM config container.
   */
  private DbProcess initProcess(CmfEntityManager cmfEM,
                                String keystoreFile,
                                String keystorePassword,
                                String truststoreFile,
                                String truststorePassword,
                                String autoTLSKeystorePassword,
                                String autoTLSTruststorePassword) {
    // Every keystore and truststore setting below is tied to the service of this fixed-name role.
    DbRole agent = cmfEM.findRoleByName("agent1");

    if (keystoreFile != null) {
      om.setConfig(cmfEM, FlumeParams.FLUME_KEYSTORE_FILE, keystoreFile, agent.getService(), null, null, null, null);
    }
    if (keystorePassword != null) {
      om.setConfig(cmfEM, FlumeParams.FLUME_KEYSTORE_PASSWORD, keystorePassword, agent.getService(), null, null, null, null);
    }
    if (truststoreFile != null) {
      om.setConfig(cmfEM, FlumeParams.FLUME_TRUSTSTORE_FILE, truststoreFile, agent.getService(), null, null, null, null);
    }
    if (truststorePassword != null) {
      om.setConfig(cmfEM, FlumeParams.FLUME_TRUSTSTORE_PASSWORD, truststorePassword, agent.getService(), null, null, null, null);
    }
    DbConfigContainer configContainer = cmfEM.findConfigContainerByType(Enums.ConfigContainerType.SCM);
    if (autoTLSKeystorePassword != null) {
      om.setConfig(cmfEM, ScmParams.AUTO_TLS_KEYSTORE_PASSWORD, autoTLSKeystorePassword, null, null, null, configContainer, null);
    }
    if (autoTLSTruststorePassword != null) {
      om.setConfig(cmfEM, ScmParams.AUTO_TLS_TRUSTSTORE_PASSWORD, autoTLSTruststorePassword, null, null, null, configContainer, null);
    }

    // The cast throws ClassCastException if the handler for agent1 is not an AgentRoleHandler. An
    // empty list is passed as the second argument to makeProcess.
    AgentRoleHandler handler = (AgentRoleHandler)shr.getRoleHandler(agent);
    DbProcess process = handler.makeProcess(agent, new ArrayList<String>());
    return process;
  }

}
