package com.wellerix.cmf.service.hdfs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Persistent state shared by the stepped HDFS HA and federation commands: the planned steps and
 * the index of the one being run. An index equal to the number of steps means all steps are done.
 * The concrete class is stored with the state, so it can be read back through this type.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public abstract class AbstractHaFedCommandState {

  // Index of the current step; -1 for a state without steps.
  int currentStep = -1;

  List<AbstractHaFedCommand.Step> steps;
}
