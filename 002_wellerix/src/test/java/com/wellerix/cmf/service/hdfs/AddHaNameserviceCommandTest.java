/*
 * HA variant of the add-nameservice tests, expecting all but two AddNameserviceStepDesc values as
 * steps.
 */
package com.wellerix.cmf.service.hdfs;

public class AddHaNameserviceCommandTest extends AbstractAddNameserviceCommandTest {

  @Override
  int getStepDescLength() {
    return AddNameserviceCommand.AddNameserviceStepDesc.values().length - 2;
  }

  @Override
  protected boolean isHA() {
    return true;
  }
}
