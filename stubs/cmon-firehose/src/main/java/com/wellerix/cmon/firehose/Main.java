package com.wellerix.cmon.firehose;

/**
 * Stand-in: the entry class of the monitoring server, a separate program that is not in this tree.
 * The server only names it as the class whose loader finds the monitoring definitions (mdl
 * resources) shipped with that program; with this stand-in none are found, and the registry logs
 * and skips them.
 */
public final class Main {
  private Main() {
  }
}
