/*
 * Non-HA variant of the add-nameservice tests, expecting seven fewer steps than
 * AddNameserviceStepDesc defines.
 */
package com.wellerix.cmf.service.hdfs;

public class AddNonHaNameserviceCommandTest extends AbstractAddNameserviceCommandTest {

  @Override
  int getStepDescLength() {
    return AddNameserviceCommand.AddNameserviceStepDesc.values().length - 7;
  }

  @Override
  protected boolean isHA() {
    return false;
  }
}
