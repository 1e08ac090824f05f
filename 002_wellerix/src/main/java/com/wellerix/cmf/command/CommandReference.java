/*
 * Captures a command's id and a display name for JSON output, using a localized deleted-command
 * message when the registry finds no handler for the command.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A reference to a command.
 */
@JsonAutoDetect(fieldVisibility=Visibility.ANY,
    getterVisibility=Visibility.PUBLIC_ONLY)
public class CommandReference {
  private final Long id;
  private final String displayName;

  public CommandReference(ServiceHandlerRegistry shr, DbCommand cmd) {
    this.id = cmd.getId();
    CommandHandler ch = shr.getCommandHandler(cmd);
    // A null handler means the registry has no handler for this command, so the localized text
    // serves as its name.
    this.displayName = ch == null
        ? I18n.t("message.command.deleted")
        : ch.getDisplayName();
  }
}
