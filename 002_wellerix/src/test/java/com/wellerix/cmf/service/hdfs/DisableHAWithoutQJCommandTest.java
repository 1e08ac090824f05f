/*
 * Runs the shared disable-HA tests with isDisableQJ false, expecting six fewer steps than
 * DisableStepDesc.
 */
package com.wellerix.cmf.service.hdfs;

public class DisableHAWithoutQJCommandTest extends AbstractDisableHACommandTest {
  @Override
  boolean isDisableQJ() {
    return false;
  }

  @Override
  int getStepDescLength() {
    return DisableHACommand.DisableStepDesc.values().length - 6;
  }

}
