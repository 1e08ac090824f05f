/*
 * Runs the shared disable-HA tests with isDisableQJ true, expecting three fewer steps than
 * DisableStepDesc.
 */
package com.wellerix.cmf.service.hdfs;

public class DisableHAWithQJCommandTest extends AbstractDisableHACommandTest {
  @Override
  boolean isDisableQJ() {
    return true;
  }

  @Override
  int getStepDescLength() {
    return DisableHACommand.DisableStepDesc.values().length - 3;
  }

}
