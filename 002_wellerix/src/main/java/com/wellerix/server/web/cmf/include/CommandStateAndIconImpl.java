/*
 * Renders a command's state as an HTML span whose class joins the state with the command's
 * outcome, optionally holding an icon whose tooltip is the state in readable text, and optionally
 * that text itself.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.Humanize;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;

public class CommandStateAndIconImpl
  extends AbstractTemplateImpl
  implements CommandStateAndIcon.Intf
{
  protected static CommandStateAndIcon.ImplData __jamon_setOptionalArguments(CommandStateAndIcon.ImplData p_implData)
  {
    // Unset flags default to true: icon and state text are both shown.
    if(! p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    if(! p_implData.getShowState__IsNotDefault())
    {
      p_implData.setShowState(true);
    }
    return p_implData;
  }

  public CommandStateAndIconImpl(org.jamon.TemplateManager p_templateManager, CommandStateAndIcon.ImplData p_implData)
  {
    // Defaults are filled in before the superclass stores the data, so the fields read below
    // already hold them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    state = p_implData.getState();
    isActive = p_implData.getIsActive();
    isSuccess = p_implData.getIsSuccess();
    showIcon = p_implData.getShowIcon();
    showState = p_implData.getShowState();
  }

  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // The same readable text serves as the icon's tooltip and as the visible state text.
    String text = Humanize.humanizeCommandState(state);
    // A running command is marked active; a finished one by its outcome.
    String outcome = isActive ? "active" : (isSuccess ? "success" : "failure");
    jamonWriter.write("<span class=\"");
    // For example, state "FINISHED", not active and successful, gives the class "FINISHEDState
    // success".
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(state), jamonWriter);
    jamonWriter.write("State ");
    jamonWriter.write(outcome);
    jamonWriter.write("\">");
    if (showIcon) {
      jamonWriter.write("<span title=\"");
      // Strict escaping is used inside the attribute value; the visible text below uses plain HTML
      // escaping.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(text), jamonWriter);
      jamonWriter.write("\" class=\"showTooltip icon\"></span>");
    }
    if (showState) {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(text), jamonWriter);
    }
    jamonWriter.write("</span>\n");
  }

  private final String state;
  private final boolean isActive;
  private final boolean isSuccess;
  private final boolean showIcon;
  private final boolean showState;
}
