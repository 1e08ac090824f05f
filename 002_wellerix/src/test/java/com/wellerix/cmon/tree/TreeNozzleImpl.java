package com.wellerix.cmon.tree;

import com.wellerix.cmon.firehose.nozzle.NozzleIPC;

/**
 * The activity monitor's nozzle, part of the monitoring server, which is not in the tree. The API
 * tests only mock it as the NozzleIPC that the service locator hands out.
 */
public abstract class TreeNozzleImpl implements NozzleIPC {
}
