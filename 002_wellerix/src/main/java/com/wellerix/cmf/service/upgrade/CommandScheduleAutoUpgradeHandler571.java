/*
 * Runs the command-schedule removal under registered version 5.7.1.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

@RegisteredVersion("5.7.1")
public class CommandScheduleAutoUpgradeHandler571 extends CommandScheduleUpgradeHandler {}
