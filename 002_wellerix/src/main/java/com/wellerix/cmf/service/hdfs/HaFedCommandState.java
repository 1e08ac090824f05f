package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.HaFedCommandArguments;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/*
 * Persistent state of an HA to Federation conversion.
 * Generics conveniently bind the ServiceName and the UserArguments.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public class HaFedCommandState<A extends HaFedCommandArguments>
    extends AbstractHaFedCommandState {

  // The name of the Service undergoing the conversion.
  String serviceName;

  // The user provided arguments.
  A arguments;

  /**
   * The no-arg constructor is there so Jackson can fill the fields directly, because field
   * visibility is ANY and getters are ignored.
   */
  HaFedCommandState() {
  }

  /**
   * A new conversion always starts at step 0 of the given list.
   */
  HaFedCommandState(String serviceName,
  A arguments,
  List<AbstractHaFedCommand.Step> steps) {
    this.currentStep = 0;
    this.serviceName = serviceName;
    this.arguments = arguments;
    this.steps = steps;
  }

  public A getArguments() {
    return arguments;
  }

  public String getServiceName() {
    return serviceName;
  }
}
