/*
 * Writes the body of the basic allocation wizard step as child content inside the
 * WizardStepBaseImpl layout. The output is localized help text, then an optional paragraph about
 * pool configuration, then a hidden block of further help. It ends with the
 * tmpl-allocation-simple-table Knockout template written by AllocationTemplatesImpl, so that
 * template block must also be on the page.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

public class BasicAllocationStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements BasicAllocationStep.Intf
{
  
    /**
     * Copied once from ImplData in the constructor; later changes to ImplData do not reach this
     * instance.
     */
    private final String poolsConfigUrl;
    /**
     * Runs the parent's hook first, so the inherited optional arguments are filled on the same
     * ImplData.
     */
    protected static BasicAllocationStep.ImplData __jamon_setOptionalArguments(BasicAllocationStep.ImplData p_implData)
    {
      WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
      return p_implData;
    }
    
    public BasicAllocationStepImpl(org.jamon.TemplateManager p_templateManager, BasicAllocationStep.ImplData p_implData)
    {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
      poolsConfigUrl = p_implData.getPoolsConfigUrl();
    }
    
  
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rman.basicSetup")), jamonWriter);
    jamonWriter.write("</h2>\n\n<p>");
    // Help messages are written unescaped, so their own markup, such as links or emphasis, is
    // kept.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.basic.help.desc1")), jamonWriter);
    jamonWriter.write("</p>\n<p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.basic.help.desc2")), jamonWriter);
    jamonWriter.write("\n  <strong><a href=\"#\" tabIndex=\"-1\" data-bind=\"click: learnMoreClicked\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.learnMore")), jamonWriter);
    jamonWriter.write("</a></strong>\n</p>\n\n");
    // Only null skips the pools paragraph; an empty string still renders it.
    if (poolsConfigUrl != null) {
      jamonWriter.write("\n<p>");
      // The URL is passed as a message argument and the result is written unescaped, so the URL
      // appears in the page wherever the message places it.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.basic.help.pools.desc1",
              poolsConfigUrl)), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    // The extra help block starts hidden through the hidden class.
    jamonWriter.write("\n\n<div class=\"hidden allocation-basic-help-more-content\">\n  <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.basic.help.more.desc1")), jamonWriter);
    jamonWriter.write("</p>\n  <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.basic.help.more.desc2")), jamonWriter);
    jamonWriter.write("</p>\n  <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.basic.help.more.desc3")), jamonWriter);
    jamonWriter.write("</p>\n  <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.allocation.basic.help.more.desc4")), jamonWriter);
    // The simple table is bound to the current view model. The link that skips allocation appears
    // only when showAdvanced is truthy.
    jamonWriter.write("</p>\n</div>\n\n<div class=\"form-inline\">\n  <!-- ko template: {name: \"tmpl-allocation-simple-table\", data: $data} --><!-- /ko -->\n\n  <!-- ko if: $data.showAdvanced -->\n  <a href=\"#\" tabIndex=\"-1\" data-bind=\"click: skipAllocation\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rman.changeSettingsDirectly")), jamonWriter);
    jamonWriter.write("</a>\n  <!-- /ko -->\n</div>\n");
  }
  
}
