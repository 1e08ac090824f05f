/*
 * Implementation behind AjaxCommandDetailsStep; it writes one fixed HTML fragment with Knockout
 * bindings and a RequireJS script, and reads no template arguments.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class AjaxCommandDetailsStepImpl
  extends org.jamon.AbstractTemplateImpl
  implements AjaxCommandDetailsStep.Intf
{

  protected static AjaxCommandDetailsStep.ImplData __jamon_setOptionalArguments(AjaxCommandDetailsStep.ImplData p_implData)
  {
    return p_implData;
  }

  public AjaxCommandDetailsStepImpl(org.jamon.TemplateManager p_templateManager, AjaxCommandDetailsStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The script waits for DOM ready through jQuery, then builds the step module with a
    // getCommandId callback. That callback reads the command id from session storage under the key
    // constant the module exposes. The error paragraph is shown only while errorMessage is truthy.
    jamonWriter.write("<!-- ko component: 'cmf-command-templates' --><!-- /ko -->\n\n<!-- ko template: { name: 'tmpl-command-wizard-content', data: viewModel } --><!-- /ko -->\n<p data-bind=\"visible: errorMessage, text: errorMessage\"></p>\n\n<script type=\"text/javascript\">\nrequire([\n  'cloudera/common/SessionStorage',\n  'cloudera/cmf/wizard/common/AjaxCommandDetailsStep'\n], function(SessionStorage, AjaxCommandDetailsStep) {\n  jQuery(function($){\n    var module = new AjaxCommandDetailsStep({\n      getCommandId: function() {\n        return SessionStorage.getItem(AjaxCommandDetailsStep.SESSION_STORAGE_COMMAND_ID_PREFIX);\n      }\n    });\n  });\n});\n</script>\n");
  }

}
