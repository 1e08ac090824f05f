/*
 * Writes the command-details step's body inside the wizard-step wrapper from WizardStepBaseImpl,
 * after giving defaults to any optional argument the caller left unset.
 */
package com.wellerix.server.web.cmf.wizard;

import com.wellerix.server.web.common.I18n;

public class CommandDetailsStepImpl extends WizardStepBaseImpl implements CommandDetailsStep.Intf
{

  /**
   * Runs as the super(...) argument, before any field is assigned, and writes into the caller's
   * ImplData itself: false for both flags and the localized label.commandDetails text for the
   * title, looked up on each construction.
   */
  protected static CommandDetailsStep.ImplData __jamon_setOptionalArguments(CommandDetailsStep.ImplData p_implData)
  {
    if (! p_implData.getShowAbortCommand__IsNotDefault())
    {
      p_implData.setShowAbortCommand(false);
    }
    if (! p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(I18n.t("label.commandDetails"));
    }
    if (! p_implData.getShowChildCommands__IsNotDefault())
    {
      p_implData.setShowChildCommands(false);
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  final private boolean showAbortCommand;

  final private String title;

  final private boolean showChildCommands;

  public CommandDetailsStepImpl(org.jamon.TemplateManager p_templateManager, CommandDetailsStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    showAbortCommand = p_implData.getShowAbortCommand();
    title = p_implData.getTitle();
    showChildCommands = p_implData.getShowChildCommands();
  }

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2 class=\"hidden\">");
    // The title is HTML-escaped, so a title A & B is written as A &amp; B; the heading carries the
    // hidden class.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("</h2>\n<!-- ko component: 'cmf-command-templates' --><!-- /ko -->\n<!-- ko template: { name: 'tmpl-command-wizard-content', data: viewModel } --><!-- /ko -->\n");
  }

}
