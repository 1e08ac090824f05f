package com.wellerix.navigator;

import java.sql.PreparedStatement;

/**
 * A prepared batch insert statement together with the number of rows added to it so far.
 */
class StatementAndCount {
  private final PreparedStatement statement;
  private int count;

  StatementAndCount(PreparedStatement statement) {
    this.statement = statement;
  }

  PreparedStatement getStatement() {
    return statement;
  }

  int getCount() {
    return count;
  }

  void increment() {
    count++;
  }
}
