/*
 * Wraps Hadoop's YarnClient behind the common YarnClient interface. It converts string application
 * ids into Hadoop ApplicationId objects. It also maps Hadoop's checked exceptions onto the
 * interface's YarnException.
 */
package com.wellerix.cmf.cdh5client.yarn;

import com.wellerix.cmf.cdhclient.common.yarn.ApplicationReport;
import com.wellerix.cmf.cdhclient.common.yarn.LogAggregationStatus;
import com.wellerix.cmf.cdhclient.common.yarn.YarnClient;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.exceptions.ApplicationNotFoundException;
import org.apache.hadoop.yarn.util.ConverterUtils;

public class YarnClientImpl implements YarnClient {
  private final org.apache.hadoop.yarn.client.api.YarnClient yarnClient;

  /**
   * The client is initialised and started here, so it can be used right away. The caller must call
   * close to stop it.
   */
  public YarnClientImpl(Configuration conf) {
    Preconditions.checkNotNull(conf);
    yarnClient = org.apache.hadoop.yarn.client.api.YarnClient.createYarnClient();
    yarnClient.init(conf);
    yarnClient.start();
  }

  @Override
  public void killApplication(String applicationId) throws YarnException {
    Preconditions.checkNotNull(applicationId);

    // The id is expected in YARN's textual form, for example "application_1400000000000_0001".
    ApplicationId yarnApplicationId = ConverterUtils.toApplicationId(applicationId);

    try {
      yarnClient.killApplication(yarnApplicationId);
    } catch (IOException e) {
      throw new YarnException(e);
    } catch (org.apache.hadoop.yarn.exceptions.YarnException e) {
      throw new YarnException(e);
    }
  }

  @Override
  public void close() throws IOException {
    yarnClient.close();
  }

  @Override
  public ApplicationReport getApplicationReport(String applicationId) throws YarnException {
    Preconditions.checkNotNull(applicationId);

    ApplicationId yarnApplicationId = ConverterUtils.toApplicationId(applicationId);
    ApplicationReport ret = new ApplicationReport();

    try {
      org.apache.hadoop.yarn.api.records.ApplicationReport report =
          yarnClient.getApplicationReport(yarnApplicationId);
      // Only the log aggregation status is copied. It is mapped by constant name, so the local
      // LogAggregationStatus enum must have every constant Hadoop can return, or valueOf throws
      // IllegalArgumentException.
      ret.logAggregationStatus = LogAggregationStatus.valueOf(
          report.getLogAggregationStatus().name());
    } catch (ApplicationNotFoundException e) {
      // An unknown application is reported as null instead of an exception.
      return null;
    } catch (org.apache.hadoop.yarn.exceptions.YarnException e) {
      throw new YarnException(e);
    } catch (IOException e) {
      throw new YarnException(e);
    }
    return ret;
  }
}
