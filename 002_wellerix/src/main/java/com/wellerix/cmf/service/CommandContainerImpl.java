package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Service to manage commands and provide an API to query and retrieve commands
 * registered into the command container.
 */
public class CommandContainerImpl<T extends CommandHandler>
    implements CommandContainer<T> {

  /**
   * Linked maps keep insertion order, so getAllCommands() lists commands in the order they were
   * added.
   */
  private Map<String, T> commandsByName = Maps.newLinkedHashMap();
  private Map<CommandPurpose, T> commandsByPurpose = Maps.newLinkedHashMap();

  /**
   * Add a command to the command container. The command will be indexed by its name
   * and purpose.
   *
   * @param command command implementation to add to the container
   * @throws NullPointerException if command is null
   * @throws IllegalStateException if there are conflicting command names or
   * command purposes
   */
  public final void addCommand(T command) {
    Preconditions.checkNotNull(command);
    Preconditions.checkState(!commandsByName.containsKey(command.getName()),
        "Conflicting command name %s", command.getName());

    // Purpose is optional; only non-null purposes must be unique.
    if (command.getPurpose() != null) {
      Preconditions.checkState(!commandsByPurpose.containsKey(command.getPurpose()),
          "Conflicting command purpose %s", command.getPurpose());
    }

    commandsByName.put(command.getName(), command);
    // A null purpose is stored too, under the null key, and is overwritten by each later command
    // without a purpose.
    commandsByPurpose.put(command.getPurpose(), command);
  }

  @Override
  public final T getCommand(String commandName) {
    Preconditions.checkNotNull(commandName);
    return commandsByName.get(commandName);
  }

  @Override
  public final T getCommand(CommandPurpose commandPurpose) {
    // Null is rejected here, so a command stored under a null purpose can never be looked up.
    Preconditions.checkNotNull(commandPurpose);
    return commandsByPurpose.get(commandPurpose);
  }

  @Override
  public final ImmutableList<T> getAllCommands() {
    // A copy, so later additions do not show up in a list already returned.
    return ImmutableList.copyOf(commandsByName.values());
  }
}
