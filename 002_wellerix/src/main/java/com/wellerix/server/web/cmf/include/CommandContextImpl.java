/*
 * Writes a command's context. A role takes precedence and is written as a role link. Without a
 * role, the first of service, host or cluster that is present is written, and nothing is written
 * when all three are absent. makeLink is passed on to every link sub-template.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCommand;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CommandContextImpl extends org.jamon.AbstractTemplateImpl
  implements CommandContext.Intf
{


   private final DbCommand command;
   private final boolean makeLink;
  /**
   * Applies the optional argument's default. When no caller set makeLink, it becomes true before
   * the constructor reads it.
   */
  @SuppressWarnings("unchecked")
  protected static CommandContext.ImplData __jamon_setOptionalArguments(CommandContext.ImplData p_implData)
  {
    if (! p_implData.getMakeLink__IsNotDefault() )
    {
      p_implData.setMakeLink(true);
    }
    return p_implData;
  }
  public CommandContextImpl(org.jamon.TemplateManager p_templateManager, CommandContext.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    makeLink = p_implData.getMakeLink();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The role is checked before anything else, so a command with both a role and a service is
    // shown only by its role.
    if (command.getRole() == null)
    {
      jamonWriter.write("\n    ");
      if (command.getService() != null)
      {
        jamonWriter.write("\n        ");
        ServiceLink serviceLink = new ServiceLink(getTemplateManager());
        serviceLink.setMakeLink(makeLink);
        serviceLink.renderNoFlush(jamonWriter, command.getService(), "Command Context");
        jamonWriter.write("\n    ");
      }
      else if (command.getHost() != null)
      {
        jamonWriter.write("\n        ");
        HostLink hostLink = new HostLink(getTemplateManager());
        hostLink.setMakeLink(makeLink);
        hostLink.renderNoFlush(jamonWriter, command.getHost(), "Command Context");
        jamonWriter.write("\n    ");
      }
      else if (command.getCluster() != null)
      {
        jamonWriter.write("\n        ");
        // A cluster has no link sub-template here, so only its escaped name is written, whatever
        // makeLink is.
        Escaping.HTML.write(StandardEmitter.valueOf(command.getCluster().getName()), jamonWriter);
        jamonWriter.write("\n    ");
      }
      jamonWriter.write("\n");
    } else
    {
      jamonWriter.write("\n    ");
      RoleLink roleLink = new RoleLink(getTemplateManager());
      roleLink.setMakeLink(makeLink);
      roleLink.renderNoFlush(jamonWriter, command.getRole(), "Command Context");
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
  }
}
