/*
 * Runs the command-schedule removal under registered version 5.6.2.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

@RegisteredVersion("5.6.2")
public class CommandScheduleAutoUpgradeHandler562 extends CommandScheduleUpgradeHandler {}
