/*
 * Describes a command to run as a plain value: the command name, the scope it targets, the id
 * within that scope, and a message exposed through CmdAction. getType always reports COMMAND.
 * There are no setters, so the fields change only through the constructors. equals, hashCode and
 * toString all use the same four fields, so two actions with matching values are interchangeable
 * as map keys or set members.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.event.CommandEventCode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Action implementation for a command that should be executed.
 */
public class CommandCmdAction implements CmdAction {

    private String commandName;
    private CommandEventCode.CommandScope scope;
    private String scopeId;
    private String message;

    /**
     * Leaves every field null; equals and hashCode still work because Guava's Objects.equal and
     * Objects.hashCode accept nulls.
     */
    public CommandCmdAction() {}

    public CommandCmdAction(String commandName,
            CommandEventCode.CommandScope scope,
            String scopeId,
            String message) {

        this.commandName = commandName;
        this.scope = scope;
        this.scopeId = scopeId;
        this.message = message;
    }

    @Override
    public ActionType getType() {
        return ActionType.COMMAND;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getCommandName() {
        return commandName;
    }

    public CommandEventCode.CommandScope getScope() {
        return scope;
    }

    public String getScopeId() {
        return scopeId;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal actions always share a hash code.
        return Objects.hashCode(scope,
                scopeId,
                commandName,
                message);
    }

    @Override
    public boolean equals(Object obj) {

        // instanceof is false for null, so equals(null) returns false before the cast; instances
        // of subclasses also pass this check.
        if (obj instanceof CommandCmdAction == false) {
            return false;
        }

        CommandCmdAction other = (CommandCmdAction) obj;

        return Objects.equal(scope, other.getScope())
                && Objects.equal(scopeId, other.getScopeId())
                && Objects.equal(commandName, other.getCommandName())
                && Objects.equal(message, other.getMessage());
    }

    /**
     * Protected so a subclass can extend the helper with its own fields before toString renders
     * it.
     */
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("scope", scope)
                .add("scopeId", scopeId)
                .add("commandName", commandName)
                .add("message", message);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }

}
