/*
 * Reruns every inherited 5.10.3 decommission test with the CDH5_12_0 handler and cluster version.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.version.CdhReleases;

public class YarnDecommissionCommandTest_5_12_0 extends YarnDecommissionCommandTest_5_10_3 {

  public YarnDecommissionCommandTest_5_12_0() {
    super(CdhReleases.CDH5_12_0);
  }
}
