/*
 * Wraps a plain list of string arguments in a CmdArgs that adds no fields and shows none in its
 * string form.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Command arguments that aren't fancy.
 */
public class BasicCmdArgs extends CmdArgs {
  public static BasicCmdArgs of(String... args) {
    BasicCmdArgs arg = new BasicCmdArgs();
    // The varargs form copies the values into a new mutable list; the List form below keeps the
    // caller's list itself.
    arg.args = Lists.newArrayList(args);
    return arg;
  }

  public static BasicCmdArgs of(List<String> args) {
    BasicCmdArgs arg = new BasicCmdArgs();
    arg.args = args;
    return arg;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this);
  }
}
