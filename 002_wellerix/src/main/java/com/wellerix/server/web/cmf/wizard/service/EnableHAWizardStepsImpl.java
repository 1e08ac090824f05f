/*
 * Writes six div containers for the wizard steps in a fixed order. Each div's id is the next value
 * from the iterator, and each div holds one step renderer. The iterator's values are paired with
 * the divs by position only. For the page's list, the first div gets "roleAssignmentStep", the
 * second gets "checkReviewStep", and so on.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.ReviewStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class EnableHAWizardStepsImpl
  extends org.jamon.AbstractTemplateImpl
  implements EnableHAWizardSteps.Intf
{
  protected static EnableHAWizardSteps.ImplData __jamon_setOptionalArguments(EnableHAWizardSteps.ImplData p_implData)
  {
    return p_implData;
  }
  private final Iterator<String> stepIdIterator;
  public EnableHAWizardStepsImpl(org.jamon.TemplateManager p_templateManager, EnableHAWizardSteps.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The iterator is not advanced here; each next() happens while the matching div is written.
    stepIdIterator = p_implData.getStepIdIterator();
  }

  /**
   * This makes exactly six next() calls. A shorter iterator throws NoSuchElementException partway
   * through, leaving a half-written page. Any extra values are left unread.
   */
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div id=\"");
    // Strict HTML escaping is applied because the id is written inside a double-quoted attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    KOComponentStep roleAssignmentStepRenderer = new KOComponentStep(getTemplateManager());
    // The role-assignment step is rendered as a component step named by this string, not by a
    // dedicated step class.
    roleAssignmentStepRenderer
      .renderNoFlush(jamonWriter, "cmf-wizard-ha-role-assignment-step");
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    // The second, fourth and sixth containers each get their own WizardHiddenStepBase renderer.
    // With the page's list, these are the check-review, command and cleanup steps.
    WizardHiddenStepBase hiddenStepRenderer = new WizardHiddenStepBase(getTemplateManager());
    hiddenStepRenderer
      .renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    // With the page's list, this third container is "reviewStep" and holds the shared review step.
    ReviewStep reviewStepRenderer = new ReviewStep(getTemplateManager());
    reviewStepRenderer
      .renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    WizardHiddenStepBase hiddenStepRenderer_0 = new WizardHiddenStepBase(getTemplateManager());
    hiddenStepRenderer_0
      .renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    // With the page's list, this fifth container is "commandDetailsStep".
    CommandDetailsStep commandDetailsStepRenderer = new CommandDetailsStep(getTemplateManager());
    commandDetailsStepRenderer
      .renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    WizardHiddenStepBase hiddenStepRenderer_1 = new WizardHiddenStepBase(getTemplateManager());
    hiddenStepRenderer_1
      .renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n");
  }

}
