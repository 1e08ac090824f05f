/*
 * A non-worker role type with its bring-up and bring-down commands.
 */
package com.wellerix.csd.descriptors;

import java.util.List;

public interface RollingRestartNonWorkerStepDescriptor {

  String getRoleName();

  List<String> getBringUpCommands();

  List<String> getBringDownCommands();
}
