/*
 * Writes a Knockout component binding as a pair of HTML comments. It fills the base step's
 * child_render_1 hook with the component name and params expression, both copied from
 * KOComponentStep's ImplData at construction.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class KOComponentStepImpl extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl implements KOComponentStep.Intf
{
  private final String componentName;
  private final String componentParamsName;

  protected static KOComponentStep.ImplData __jamon_setOptionalArguments(KOComponentStep.ImplData p_implData)
  {
    // The setter used for the default also flips the flag; the proxy resets its data after
    // rendering anyway.
    if (!p_implData.getComponentParamsName__IsNotDefault())
    {
      p_implData.setComponentParamsName("options.params");
    }
    com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public KOComponentStepImpl(org.jamon.TemplateManager p_templateManager, KOComponentStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    componentName = p_implData.getComponentName();
    // This read runs after super, whose argument already applied the default, so an unset params
    // name arrives here as options.params.
    componentParamsName = p_implData.getComponentParamsName();
  }


  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Example: name "x" with the default params writes <!-- ko component: { name: 'x', params:
    // options.params } --><!-- /ko -->. Both values are HTML-escaped.
    jamonWriter.write("<!-- ko component: { name: '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( componentName ), jamonWriter);
    jamonWriter.write("', params: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( componentParamsName ), jamonWriter);
    jamonWriter.write(" } --><!-- /ko -->\n");
  }

}
