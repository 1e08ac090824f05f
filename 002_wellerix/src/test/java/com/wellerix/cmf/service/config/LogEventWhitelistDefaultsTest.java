/*
 * Makes sure each built-in log event whitelist default parses as a filterer config and contains at
 * least one category rule. The loop covers thirteen role defaults, among them NameNode, DataNode,
 * HBase, ZooKeeper, Flume and NFS gateway. A default that cannot be parsed makes fromJsonString
 * fail the test with its exception. A default that parses to an empty rule set fails the
 * assertion.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.BALANCER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.DATANODE_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.FAILOVER_CONTROLLER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.FLUME_AGENT_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.HBASE_MASTER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.JOBTRACKER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.NFSGATEWAY_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.REGIONSERVER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.RESTSERVER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.TASKTRACKER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.THRIFTSERVER_DEFAULT;
import static com.wellerix.cmf.service.config.LogEventWhitelistDefaults.ZOOKEEPER_SERVER_DEFAULT;

import com.wellerix.cmf.event.FiltererConfig;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class LogEventWhitelistDefaultsTest {
  @Test
  public void testDefaults() throws IOException {
    for (String s : Arrays.asList(LogEventWhitelistDefaults.NAMENODE_DEFAULT,
        DATANODE_DEFAULT, BALANCER_DEFAULT, TASKTRACKER_DEFAULT,
        JOBTRACKER_DEFAULT, REGIONSERVER_DEFAULT, HBASE_MASTER_DEFAULT,
        ZOOKEEPER_SERVER_DEFAULT, FLUME_AGENT_DEFAULT, THRIFTSERVER_DEFAULT,
        RESTSERVER_DEFAULT, FAILOVER_CONTROLLER_DEFAULT, NFSGATEWAY_DEFAULT)) {
      // Parsing each default on its own means a failure points to the first malformed default in
      // list order.
      FiltererConfig config = FiltererConfig.fromJsonString(s);

      // An empty rule list fails the test here even though the JSON itself parsed.
      Assert.assertTrue(config.getCategoryRules().size() > 0);
    }
  }
}
