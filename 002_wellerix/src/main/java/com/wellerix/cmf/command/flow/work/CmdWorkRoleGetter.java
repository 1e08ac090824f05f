/*
 * Chooses a role for a command from the work context. Implementations are serialized with their
 * class name under the "@class" property so the concrete type is known when they are read back.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Get a role for the command based on the work context
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
public interface CmdWorkRoleGetter {

  public DbRole getRoleFromCtx(CmdWorkCtx ctx);

}
