/*
 * Renders the host-selection wizard step as HTML: a heading, an optional message, an optional
 * node-limit alert, and a two-tab area whose panes are filled by NewHostsSelection and
 * ExistingHostsSelection. The static default-filling method runs first, inside the constructor's
 * super call, so every optional argument the caller left unset has a value before the constructor
 * copies the arguments into final fields. child_render_1 reads only those fields. Showing and
 * switching the tabs is done by data-bind attributes written into the markup, not by Java logic.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HostSelectionStepImpl extends WizardStepBaseImpl
  implements HostSelectionStep.Intf
{
  /**
   * Fills each optional argument whose IsNotDefault flag is false: the three texts from I18n
   * lookups, message with null and hasExistingHosts with true. It then lets the base class fill
   * its own defaults, and returns the same object so it can be used as the super argument.
   */
  protected static HostSelectionStep.ImplData __jamon_setOptionalArguments(HostSelectionStep.ImplData p_implData)
  {
    if (!p_implData.getExistingHostsMessage__IsNotDefault())
    {
      String existingHostsMessage0010 = I18n.t("message.help.addHostsWizardHosts.orphan");
      p_implData.setExistingHostsMessage(existingHostsMessage0010);
    }
    if (!p_implData.getTitle__IsNotDefault())
    {
      String title0011 = I18n.t("label.wizard.specifyHosts");
      p_implData.setTitle(title0011);
    }
    if (!p_implData.getNewHostsMessage__IsNotDefault())
    {
      String newHostsMessage0012 = I18n.t("message.wizard.stepHostsScanUseHostname");
      p_implData.setNewHostsMessage(newHostsMessage0012);
    }
    if (!p_implData.getMessage__IsNotDefault())
    {
      // A null message makes child_render_1 skip the paragraph entirely.
      String message0013 = null;
      p_implData.setMessage(message0013);
    }
    if (!p_implData.getHasExistingHosts__IsNotDefault())
    {
      boolean hasExistingHosts0014 = true;
      p_implData.setHasExistingHosts(hasExistingHosts0014);
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostSelectionStepImpl(TemplateManager p_templateManager, HostSelectionStep.ImplData p_implData)
  {
    // Defaults have to be in place before the fields below are read, which is why the fill-in runs
    // as the super argument rather than afterwards.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.checkC6NodeLimit = p_implData.getCheckC6NodeLimit();
    this.allC6Usage = p_implData.getAllC6Usage();
    this.c6NodeLimit = p_implData.getC6NodeLimit();
    this.existingHostsMessage = p_implData.getExistingHostsMessage();
    this.title = p_implData.getTitle();
    this.newHostsMessage = p_implData.getNewHostsMessage();
    this.message = p_implData.getMessage();
    this.hasExistingHosts = p_implData.getHasExistingHosts();
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // With no existing hosts, a second translated sentence is appended after a space, so "A"
    // becomes "A " followed by that sentence. The result goes only to the new-hosts pane; the
    // stored field is unchanged.
    String newHostsMessageFinal = this.newHostsMessage;
    if (!this.hasExistingHosts) {
      newHostsMessageFinal = newHostsMessageFinal + " " + I18n.t("message.wizard.stepHostsScanIncludeCMServerHost");
    }
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(this.title), jamonWriter);
    jamonWriter.write("</h2>\n\n");
    if (this.message != null)
    {
      jamonWriter.write("\n  <p>");
      Escaping.NONE.write(StandardEmitter.valueOf(this.message), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    jamonWriter.write("\n\n");
    // The alert is written only when checkC6NodeLimit is set. A positive allC6Usage picks the
    // warning style, showing the limit text and the usage text joined by a non-breaking space.
    // Zero or a negative value picks the info style with only the limit text. For example, limit
    // 10 with usage 3 gives the warning, and usage 0 gives the info box.
    if (this.checkC6NodeLimit)
    {
      jamonWriter.write("\n  ");
      if (this.allC6Usage > 0)
      {
        jamonWriter.write("\n  <div class=\"alert alert-warning alert-with-icon\">\n    ");
        // The int reaches I18n as a string by appending it to an empty StringBuilder, so 10 is
        // passed as "10".
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.checkC6NodeLimitWarning", new StringBuilder().append("").append(this.c6NodeLimit).toString())), jamonWriter);
        jamonWriter.write("&nbsp;");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.checkC6NodeLimitWhy", new StringBuilder().append("").append(this.allC6Usage).toString())), jamonWriter);
        jamonWriter.write("\n  </div>\n  ");
      }
      else
      {
        jamonWriter.write("\n  <div class=\"alert alert-info alert-with-icon\">\n    ");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.checkC6NodeLimitWarning", new StringBuilder().append("").append(this.c6NodeLimit).toString())), jamonWriter);
        jamonWriter.write("\n  </div>\n  ");
      }
      jamonWriter.write("\n");
    }
    // On the client, the tab strip is visible only when new and existing hosts are both allowed
    // and the existing-hosts list is non-empty. Clicking a tab sets useNewHosts, and that flag
    // decides which pane is active.
    jamonWriter.write("\n\n<ul class=\"nav nav-tabs\" data-tabs=\"tabs\" data-bind=\"visible: allowNewHosts() && allowExistingHosts() && existingHostsSelection.hosts().length\">\n  <li data-bind=\"css: {active:  useNewHosts}\"><a href=\"#\" data-bind=\"click: function() { useNewHosts(true); }\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.newHosts")), jamonWriter);
    jamonWriter.write("</a></li>\n  <li data-bind=\"css: {active: !useNewHosts()}\"><a href=\"#\" data-bind=\"click: function() { useNewHosts(false); }\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.currentlyManagedHosts")), jamonWriter);
    jamonWriter.write("\n  (<span data-bind=\"text: existingHostsSelection.hosts().length\"></span>)</a>\n  </li>\n</ul>\n\n<div class=\"tab-content\">\n  <div class=\"tab-pane\" data-bind=\"visible: allowNewHosts, css:{active: useNewHosts }, with: newHostsSelection\">\n    ");
    // Each pane writes its sub-template into the same writer without flushing, which keeps its
    // output in order with the surrounding markup.
    NewHostsSelection __jamon__var_411 = new NewHostsSelection(getTemplateManager());
    __jamon__var_411.renderNoFlush(jamonWriter, newHostsMessageFinal);
    jamonWriter.write("\n  </div><!-- tab-pane -->\n\n  <div class=\"tab-pane\" data-bind=\"visible: allowExistingHosts, css:{active:!useNewHosts() }, with: existingHostsSelection\">\n    ");
    ExistingHostsSelection __jamon__var_412 = new ExistingHostsSelection(getTemplateManager());
    __jamon__var_412.renderNoFlush(jamonWriter, this.existingHostsMessage);
    jamonWriter.write("\n  </div><!-- tab-pane -->\n</div><!-- tab-content -->\n");
  }
  
  private final boolean checkC6NodeLimit;
  private final int allC6Usage;
  private final int c6NodeLimit;
  private final String existingHostsMessage;
  private final String title;
  private final String newHostsMessage;
  private final String message;
  private final boolean hasExistingHosts;
}
