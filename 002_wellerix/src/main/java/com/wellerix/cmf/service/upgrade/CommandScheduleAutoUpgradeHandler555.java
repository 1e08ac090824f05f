/*
 * Runs the command-schedule removal under registered version 5.5.5.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

@RegisteredVersion("5.5.5")
public class CommandScheduleAutoUpgradeHandler555 extends CommandScheduleUpgradeHandler {}
