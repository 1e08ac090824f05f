/*
 * Writes the HTML container for each wizard step in a fixed order, and each div takes its id from
 * the next value of the supplied iterator. The role-assignment component comes first. When
 * needsReview is true, a hidden step and the review step follow it. The fragment ends with a
 * hidden step, the command-details step and another hidden step, and each container's content
 * comes from its own step template.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.ReviewStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class DisableHAWizardStepsImpl
  extends AbstractTemplateImpl
  implements DisableHAWizardSteps.Intf
{
  private final Iterator<String> stepIdIterator;
  private final boolean needsReview;
  
  /**
   * There are no optional arguments, so the data passes through unchanged.
   */
  protected static DisableHAWizardSteps.ImplData __jamon_setOptionalArguments(DisableHAWizardSteps.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DisableHAWizardStepsImpl(TemplateManager p_templateManager, DisableHAWizardSteps.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once here. The iterator is still the caller's, so every next() call below advances
    // it.
    stepIdIterator = p_implData.getStepIdIterator();
    needsReview = p_implData.getNeedsReview();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // Ids go into the attribute with strict HTML escaping. With the list from
    // DisableHAWizardPageImpl, this first div gets id removeStep. If the iterator runs out, next()
    // throws NoSuchElementException after the earlier markup has already been written.
    jamonWriter.write("<div id=\"");Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);jamonWriter.write("\">\n    ");
    // The role-assignment step is a KO component, selected by its component-name string.
    KOComponentStep p_roleAssignmentStep = new KOComponentStep(getTemplateManager());p_roleAssignmentStep.renderNoFlush(jamonWriter, "cmf-wizard-disable-ha-role-assignment-step");jamonWriter.write("\n</div>\n\n");
    // When true, two ids are consumed before the details group, which shifts the later ones: the
    // div after role assignment gets the second id when false and the fourth when true.
    if (needsReview) {
      jamonWriter.write("\n<div id=\"");Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);jamonWriter.write("\">\n    ");
      WizardHiddenStepBase p_hiddenStepBeforeReview = new WizardHiddenStepBase(getTemplateManager());p_hiddenStepBeforeReview.renderNoFlush(jamonWriter);jamonWriter.write("\n</div>\n\n<div id=\"");Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);jamonWriter.write("\">\n    ");
      ReviewStep p_reviewStep = new ReviewStep(getTemplateManager());p_reviewStep.renderNoFlush(jamonWriter);jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n\n<div id=\"");Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);jamonWriter.write("\">\n    ");
    // Hidden steps surround the command-details step, and each of them still consumes an id.
    WizardHiddenStepBase p_hiddenStepBeforeDetails = new WizardHiddenStepBase(getTemplateManager());p_hiddenStepBeforeDetails.renderNoFlush(jamonWriter);jamonWriter.write("\n</div>\n\n<div id=\"");Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);jamonWriter.write("\">\n    ");
    CommandDetailsStep p_commandDetailsStep = new CommandDetailsStep(getTemplateManager());p_commandDetailsStep.renderNoFlush(jamonWriter);jamonWriter.write("\n</div>\n\n<div id=\"");Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);jamonWriter.write("\">\n    ");
    WizardHiddenStepBase p_hiddenStepAfterDetails = new WizardHiddenStepBase(getTemplateManager());p_hiddenStepAfterDetails.renderNoFlush(jamonWriter);jamonWriter.write("\n</div>\n");
  }
}
