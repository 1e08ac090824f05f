package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.collect.ImmutableList;

/**
 * Interface to manage commands and provide an API to query and retrieve
 * commands registered into the container.
 */
public interface CommandContainer<T extends CommandHandler> {

  /**
   * Return a command implementation that has been registered by name.
   * If no command is found, this method returns null.
   *
   * @param commandName name of the command to look up
   * @return the command implementation if found; null otherwise
   */
  T getCommand(String commandName);

  /**
   * Return a command implementation that has been registered by purpose.
   * If no command is found, this method returns null.
   *
   * @param commandPurpose purpose of the command to look up
   * @return the command implementation if found; null otherwise
   */
  T getCommand(CommandPurpose commandPurpose);

  /**
   * Return all the commands registered in the container
   */
  ImmutableList<T> getAllCommands();
}
