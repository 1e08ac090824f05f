/*
 * A Guava Function that maps a role to the result of getFirstDaemonProcess. The closure uses it as
 * the value function of the role-to-process map it stubs.
 */
package com.wellerix.cmf.service.config.components;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.google.common.base.Function;

class DaemonProcessFunction implements Function<DbRole, DbProcess> {
  final ProcessStalenessDetectorTestClosure outer;

  DaemonProcessFunction(ProcessStalenessDetectorTestClosure outer) {
    this.outer = outer;
  }

  @Override
  public DbProcess apply(DbRole input) {
    return input.getFirstDaemonProcess();
  }
}
