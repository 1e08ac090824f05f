/*
 * Holds the JSON-serialized progress of the shared-edits-dir check: the service, the writer and
 * confirmer NameNode names, the shared file name, and the inherited step list and currentStep.
 * Jackson reads the fields directly through the no-argument constructor.
 */
package com.wellerix.cmf.service.hdfs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ValidateSharedEditsDirCommandState extends AbstractHaFedCommandState {
  String serviceName;
  String writeRoleName;
  String confirmRoleName;
  String filename;

  ValidateSharedEditsDirCommandState() {
    // Jackson
  }

  ValidateSharedEditsDirCommandState(String serviceName, String writeRoleName,
      String confirmRoleName, String filename, List<AbstractHaFedCommand.Step> steps) {
    // A new state starts at the first step, index 0, with the steps exactly as prepareSteps built
    // them.
    this.currentStep = 0;
    this.serviceName = serviceName;
    this.writeRoleName = writeRoleName;
    this.confirmRoleName = confirmRoleName;
    this.filename = filename;
    this.steps = steps;
  }
}
