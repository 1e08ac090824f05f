package com.wellerix.cmon.firehose;

/**
 * Stand-in: the monitoring server's main service class, from a separate program that is not in
 * this tree. The server only names it as the class whose loader finds the monitoring definitions
 * (mdl resources) shipped with that program; with this stand-in none are found.
 */
public final class Firehose {
  private Firehose() {
  }
}
