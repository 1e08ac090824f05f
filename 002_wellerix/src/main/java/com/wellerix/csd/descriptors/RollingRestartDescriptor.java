/*
 * A rolling restart as a list of non-worker steps and one worker step.
 */
package com.wellerix.csd.descriptors;

import java.util.List;

public interface RollingRestartDescriptor {

  List<RollingRestartNonWorkerStepDescriptor> getNonWorkerSteps();

  RollingRestartWorkerStepDescriptor getWorkerSteps();
}
