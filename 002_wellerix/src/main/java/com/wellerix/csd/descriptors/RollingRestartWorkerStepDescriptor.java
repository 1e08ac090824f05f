/*
 * The worker role type with its bring-up and bring-down command names.
 */
package com.wellerix.csd.descriptors;

import java.util.List;

public interface RollingRestartWorkerStepDescriptor {

  String getRoleName();

  List<String> getBringUpCommands();

  List<String> getBringDownCommands();
}
