/*
 * Writes the body of the upgrade-hosts wizard. It emits a form that posts to the add-hosts install
 * address into a hidden iframe; the form holds the repository selection, Java options and host
 * credentials steps plus one hidden field per existing host. After the form come the install step,
 * a hidden help dialog, and a script that starts the client-side wizard module. The four arguments
 * are copied from ImplData once in the constructor and read by child_render_3 and the title bar
 * override. installJce switches both the title and the exit link.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class UpgradeHostsWizardImpl
  extends WizardBaseImpl
  implements UpgradeHostsWizard.Intf
{
  private final List<String> existingHosts;
  private final boolean hasKeyTrusteeFeature;
  private final String cmServerRepo;
  private final boolean installJce;
  
  protected static UpgradeHostsWizard.ImplData __jamon_setOptionalArguments(UpgradeHostsWizard.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public UpgradeHostsWizardImpl(TemplateManager p_templateManager, UpgradeHostsWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.existingHosts = p_implData.getExistingHosts();
    this.hasKeyTrusteeFeature = p_implData.getHasKeyTrusteeFeature();
    this.cmServerRepo = p_implData.getCmServerRepo();
    this.installJce = p_implData.getInstallJce();
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // Because the form targets the hidden iframe, the multipart POST response loads there instead
    // of replacing the wizard page.
    jamonWriter.write("<form target=\"hiddenIframe\" class=\"form-horizontal\" action=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("install")), jamonWriter);
    jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n        <div id=\"repositorySelectionStep\">\n            ");
    RepositorySelectionStep repositorySelectionStep = new RepositorySelectionStep(getTemplateManager());
    
    // The repository step receives the key trustee flag so it can render according to whether that
    // feature is present.
    repositorySelectionStep.renderNoFlush(jamonWriter, -1L, this.hasKeyTrusteeFeature);
    jamonWriter.write("\n        </div>\n\n        ");
    __jamon_innerUnit__renderKOStep(jamonWriter, "javaOptionsStep", "cmf-wizard-hosts-install-jdk-options-step");
    jamonWriter.write("\n\n        <div id=\"hostCredentialsStep\">\n            ");
    HostCredentialsStep hostCredentialsStep = new HostCredentialsStep(getTemplateManager());
    
    hostCredentialsStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        </div>\n\n        ");
    // One hidden existingHost input is written per list entry, in list order. An empty list writes
    // none, and a null list throws NullPointerException at this loop.
    for (String host : this.existingHosts)
    {
      jamonWriter.write("\n            <input type=\"hidden\" name=\"existingHost\" value=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(host), jamonWriter);
      jamonWriter.write("\"/>\n        ");
    }
    jamonWriter.write("\n    </form>\n\n    <iframe name=\"hiddenIframe\" id=\"hiddenIframe\" style=\"display: none;\"></iframe>\n\n    <div id=\"installStep\">\n        ");
    InstallStep installStep = new InstallStep(getTemplateManager());
    
    // InstallStep's render takes no arguments, so the JCE flag is handed over through its setter
    // before rendering.
    installStep.setInstallJce(this.installJce);
    installStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/hosts/UpgradeHostsWizard\"\n], function(UpgradeHostsWizard) {\n    jQuery(function($) {\n        var module = new UpgradeHostsWizard({\n            exitUrl: \"");
    // When installJce is true the exit link is the Kerberos link; otherwise it is the upgrade
    // link. The chosen string is JavaScript-escaped because it sits inside a quoted literal.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(this.installJce ? CmfPath.getKerberosLink() : CmfPath.getUpgradeCMLink()), jamonWriter);
    jamonWriter.write("\",\n            existingHosts: ");
    // The hosts are serialized to a JSON list, escaped for JavaScript and written raw as an
    // unquoted array literal. For example, hosts a and b become a two-element array of strings.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.safeStringFromList(this.existingHosts))), jamonWriter);
    jamonWriter.write(",\n            hasKeyTrusteeFeature: ");
    // The boolean prints as true or false, giving a bare JavaScript literal.
    Escaping.HTML.write(StandardEmitter.valueOf(this.hasKeyTrusteeFeature), jamonWriter);
    jamonWriter.write(",\n            cmServerRepo: \"");
    // The repository string is escaped for a JavaScript string and placed between the surrounding
    // quotes.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJSString(this.cmServerRepo)), jamonWriter);
    jamonWriter.write("\"\n        });\n    });\n});\n</script>\n");
  }
  
  /**
   * Overrides the inherited title bar. It picks the unlimited JCE label when installJce is set and
   * the upgrade hosts label otherwise, then delegates to the inherited wizard title bar.
   */
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    String title;
    if (this.installJce) {
      title = I18n.t("label.unlimitedJCE");
    } else {
      title = I18n.t("label.upgradeHosts");
    }
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, title);
    jamonWriter.write("\n");
  }
}
