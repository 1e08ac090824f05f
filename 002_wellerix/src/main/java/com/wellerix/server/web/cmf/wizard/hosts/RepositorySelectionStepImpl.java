/*
 * Body of the repository-selection wizard step. The constructor applies the base step's defaults
 * and then copies the two arguments. child_render_1 fills the step by rendering
 * RepositorySelectionContent with those same two values and a newline.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

public class RepositorySelectionStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionStep.Intf
{
  
  
  private final long disabledCdhVersion;
  private final boolean hasKeyTrusteeFeature;
  
  protected static com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionStep.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionStep.ImplData p_implData)
  {
    // Adds no defaults of its own and only delegates to WizardStepBaseImpl.
    com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);return p_implData;
  }
  
  
  public RepositorySelectionStepImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    disabledCdhVersion = p_implData.getDisabledCdhVersion();
    hasKeyTrusteeFeature = p_implData.getHasKeyTrusteeFeature();
  }
  
  /**
   * Overrides the base step's child_render_1 to supply this step's content.
   */
  @Override
  protected  void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // setTitle is never called here, so the content always falls back to its localized default
    // title.
    com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionContent repositorySelectionContent = new com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionContent(getTemplateManager());
    repositorySelectionContent.renderNoFlush(jamonWriter, disabledCdhVersion, hasKeyTrusteeFeature);
    jamonWriter.write("\n");
  }

}
