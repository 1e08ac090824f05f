/*
 * Writes the HTML body and title bar of the group-choice page from the commandName and groups
 * stored by GlobalGenerateClientSelect. The static __jamon_setOptionalArguments applies the base
 * class defaults to the ImplData and returns the same object. This lets the constructor pass the
 * data straight into super before copying the two values into final fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GlobalGenerateClientSelectImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements com.wellerix.server.web.cmf.GlobalGenerateClientSelect.Intf
{
  protected static com.wellerix.server.web.cmf.GlobalGenerateClientSelect.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.GlobalGenerateClientSelect.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public GlobalGenerateClientSelectImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.GlobalGenerateClientSelect.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    commandName = p_implData.getCommandName();
    groups = p_implData.getGroups();
  }
  
  private final String commandName;
  
  private final List<List<String>> groups;
  
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form action=\"");
    // The form posts to the master execute-command path. Attribute values go through STRICT_HTML
    // escaping, while element text uses HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, CmfPath.Resource.MASTER)), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <p><b>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.serviceGenerateClientConfig.desc")), jamonWriter);
    jamonWriter.write("</b></p>\n\n    <p>\n        ");
    // One radio option per group, its members joined with '+'
    for(List<String> group : groups) {
      jamonWriter.write("\n            ");
      // A group of ["a", "b"] yields the value a+b, which serves as both the radio value and its
      // visible label. An empty groups list writes no options, leaving only the submit button.
      String param = StringUtils.join(group, "+");
      jamonWriter.write("<div class=\"radio\"><label><input type=\"radio\" name=\"param\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(param), jamonWriter);
      jamonWriter.write("\" /> ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(param), jamonWriter);
      jamonWriter.write("</label></div>\n        ");
    }
    jamonWriter.write("\n    </p>\n\n    <p>\n        <input type=submit name=\"command\" value=\"");
    // The submit button's value is commandName, so the POST carries command=commandName alongside
    // the chosen param.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(commandName), jamonWriter);
    jamonWriter.write("\" />\n    </p>\n</form>\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.common.include.TitleBar __jamon_titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
      // The title bar comes from the separate TitleBar template, rendered without flushing into
      // the same writer with the localized label.generateClientConfig text.
      __jamon_titleBar.renderNoFlush(jamonWriter, I18n.t("label.generateClientConfig"));
    }
    jamonWriter.write("\n");
  }
  
}
