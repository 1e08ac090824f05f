/*
 * Renders the HTML form, bottom buttons and startup script of a five-step wizard for adding
 * cloud-provisioned hosts, and leaves the page body to subclasses through child_render_4 and a set
 * of empty hook units. The constructor first fills defaults for the optional arguments, then
 * copies every argument into final fields that the render units read. renderMain assembles the
 * form from the welcome, review, distribution-selection, specifications and credentials sections,
 * followed by the buttons and the script. Each section is shown in the browser only while the
 * bound chosenStep() equals its index, from 0 to 4. Almost all visible text comes from I18n keys,
 * many of them built by appending the provider string. Every value passes through a Jamon escaping
 * mode that matches where it lands: HTML text, attribute or JavaScript string.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.cmf.cloud.CloudConstants;
import com.wellerix.server.web.cmf.AddHostsWizardCDHSelection;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ContextHelp;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Abstract because child_render_4 has no body here. A concrete subclass must supply it, and it may
 * override any protected render unit or hook to change one section without rewriting the rest.
 */
public abstract class AddCloudHostsWizardMainBaseImpl extends WizardBaseImpl implements AddCloudHostsWizardMainBase.Intf
{
  /**
   * Gives each optional argument the caller did not set explicitly its default: null for the
   * lists, provider and JSON string, false for both flags, and 9 for pageCount. It mutates and
   * returns the same ImplData, so the constructor's later getter calls see these defaults.
   */
  protected static AddCloudHostsWizardMainBase.ImplData __jamon_setOptionalArguments(AddCloudHostsWizardMainBase.ImplData p_implData)
  {
    if(! p_implData.getRegions__IsNotDefault())
    {
      p_implData.setRegions(null);
    }
    if(! p_implData.getOses__IsNotDefault())
    {
      p_implData.setOses(null);
    }
    if(! p_implData.getProvider__IsNotDefault())
    {
      p_implData.setProvider(null);
    }
    if(! p_implData.getCustomImagePossible__IsNotDefault())
    {
      p_implData.setCustomImagePossible(false);
    }
    if(! p_implData.getJsonOsToImageId__IsNotDefault())
    {
      p_implData.setJsonOsToImageId(null);
    }
    if(! p_implData.getShowUnderlyingImageId__IsNotDefault())
    {
      p_implData.setShowUnderlyingImageId(false);
    }
    // Example: a caller that never sets pageCount gets 9, and that value is what
    // renderBottomButtons hands to the pagination unit.
    if(! p_implData.getPageCount__IsNotDefault())
    {
      p_implData.setPageCount(9);
    }
    if(! p_implData.getHardwareIds__IsNotDefault())
    {
      p_implData.setHardwareIds(null);
    }
    // Runs last so the inherited optional arguments of WizardBaseImpl get their defaults too, on
    // the same ImplData object.
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The defaults are applied inside the super(...) argument, because a constructor can run nothing
   * before super. Reading the getters afterwards therefore returns defaulted values rather than
   * unset ones.
   */
  public AddCloudHostsWizardMainBaseImpl(org.jamon.TemplateManager p_templateManager, AddCloudHostsWizardMainBase.ImplData p_implData)
  {
    super(p_templateManager, AddCloudHostsWizardMainBaseImpl.__jamon_setOptionalArguments(p_implData));
    mode = p_implData.getMode();
    numExistingHosts = p_implData.getNumExistingHosts();
    autodetectedRegion = p_implData.getAutodetectedRegion();
    clusters = p_implData.getClusters();
    regions = p_implData.getRegions();
    oses = p_implData.getOses();
    provider = p_implData.getProvider();
    customImagePossible = p_implData.getCustomImagePossible();
    jsonOsToImageId = p_implData.getJsonOsToImageId();
    showUnderlyingImageId = p_implData.getShowUnderlyingImageId();
    pageCount = p_implData.getPageCount();
    hardwareIds = p_implData.getHardwareIds();
  }
  
  /**
   * Decides two things: whether the Quit link appears (mode.canQuit()) and whether the
   * specifications step shows the upgrade intro (Mode.UPGRADE).
   */
  private final AddHostsWizardControllerBase.Mode mode;
  private final long numExistingHosts;
  /**
   * Null means no region was detected. In that case chooseRegion shows an error and a region
   * picker, and the script receives an empty string.
   */
  private final CloudConstants.Region autodetectedRegion;
  /**
   * Read by renderClusterSelection. Its size picks between no field, a hidden field and a
   * drop-down.
   */
  private final List<DbCluster> clusters;
  /**
   * Iterated only when autodetectedRegion is null. It must therefore be non-null in that case,
   * even though its optional default is null.
   */
  private final List<CloudConstants.Region> regions;
  /**
   * Iterated on every render of chooseImageId, so a null list, which is the default, would make
   * that loop throw.
   */
  private final List<CloudConstants.OS> oses;
  /**
   * Used both as a suffix or format argument in I18n keys and as the hidden provider form field.
   * renderInstallReview calls provider.equals, so a null provider fails there.
   */
  private final String provider;
  /**
   * When false, the custom-image radio and its image id and username inputs are not written at
   * all, which leaves only the OS-list choice.
   */
  private final boolean customImagePossible;
  /**
   * A JSON text that the script writes unescaped as the amisMap option, so it has to be a valid
   * JavaScript value when set. With the null default, StandardEmitter.valueOf decides what gets
   * written.
   */
  private final String jsonOsToImageId;
  private final boolean showUnderlyingImageId;
  /**
   * The page total handed to the pagination unit in the bottom toolbar. The default is 9.
   */
  private final int pageCount;
  /**
   * Iterated on every render of chooseHardwareId, with one option per entry.
   */
  private final List<CloudConstants.HardwareId> hardwareIds;
  
  /**
   * Fills the parent's child_render_3 slot by delegating to the subclass's child_render_4, then
   * writes two newlines after its output.
   */
  @Override protected void child_render_3(final Writer jamonWriter)
    throws java.io.IOException
  {
    child_render_4(jamonWriter);
    jamonWriter.write("\n\n");
  }
  
  /**
   * Subclasses supply the page body here. It is the only abstract member, so every concrete
   * subclass must implement it.
   */
  abstract protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
    ;
  
  /**
   * Writes a script that loads the client-side AddCloudHostsWizardMainBase module and, once the
   * DOM is ready, builds it with an options object and calls applyBindings. That call activates
   * every data-bind attribute the other units emit: chosenStep, the field values and the error
   * texts.
   */
  private void __jamon_innerUnit__renderScript(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n    require([\n        \"cloudera/cmf/cloud/AddCloudHostsWizardMainBase\",\n    ], function(AddCloudHostsWizardMainBase) {\n        jQuery (function($) {\n            var options = {\n                messages: {\n                    invalidCustomGroup: \"");
    // The messages are written inside double-quoted JavaScript strings, so they use JAVASCRIPT
    // escaping rather than HTML escaping.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.invalidCustomGroup")), jamonWriter);
    jamonWriter.write("\",\n                    invalidNumInstances: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.invalidNumInstances")), jamonWriter);
    jamonWriter.write("\",\n                    missingIdentity: \"");
    // The key is suffixed with the provider, so each provider needs its own entry. For example,
    // provider "aws-ec2" looks up message.addCloudHostsWizard.missingIdentity.aws-ec2.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.missingIdentity." + provider)), jamonWriter);
    jamonWriter.write("\",\n                    missingCredential: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.missingCredential." + provider)), jamonWriter);
    jamonWriter.write("\",\n                    missingUsernameOrImageId: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.missingUsernameOrImageId")), jamonWriter);
    jamonWriter.write("\",\n                    missingPrivateKey: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.missingPrivateKey")), jamonWriter);
    jamonWriter.write("\",\n                    passphraseDontMatch: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addHostsSSH.passphraseDontMatch")), jamonWriter);
    jamonWriter.write("\",\n                    testCredentialsProgress: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.credentialsTest.progress")), jamonWriter);
    jamonWriter.write("\"\n                },\n                amisMap: ");
    // Written with Escaping.NONE, outside quotes, so the JSON text becomes an object literal in
    // the script instead of a string.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(jsonOsToImageId), jamonWriter);
    jamonWriter.write(",\n                maxNodes: ");
    // The client gets the largest Java int, 2147483647, as its node limit.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(Integer.MAX_VALUE), jamonWriter);
    jamonWriter.write(",\n                prevPage: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("welcome"), jamonWriter);
    jamonWriter.write("\",\n                autodetectedRegion: \"");
    // A null region is sent as the empty string, so the client always receives a defined string.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(autodetectedRegion == null ? "" : autodetectedRegion.getId() ), jamonWriter);
    jamonWriter.write("\",\n                devMode: \"");
    // Writes "true" or "false", inside quotes, from VersionData.isSnapshot(). The client therefore
    // sees a string, not a boolean.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.cmf.VersionData.isSnapshot()), jamonWriter);
    jamonWriter.write("\",\n                testCredentialsUrl: \"");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf("cloud-test-credentials.json"), jamonWriter);
    // "#mainForm" must match the id that renderMain gives the form, or the client module would
    // bind to nothing.
    jamonWriter.write("\",\n                container: \"#mainForm\"\n            };\n            var page = new AddCloudHostsWizardMainBase(options);\n            page.applyBindings();\n        });\n    });\n    </script>\n");
  }
  
  /**
   * Writes the fixed toolbar in three columns: Quit and Back on the left, pagination in the
   * middle, Continue on the right.
   */
  private void __jamon_innerUnit__renderBottomButtons(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"bottomButtons\" class=\"toolbar\">\n    <div class=\"container\">\n        <div class=\"row-fluid\">\n            <div class=\"span4\">\n                ");
    // The Quit link, which points at the hosts page, is written only when the mode allows
    // quitting.
    if (mode.canQuit())
    {
      jamonWriter.write("\n                <a tabindex=\"-1\" class=\"btn\" href=\"");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf("/cmf/hardware/hosts"), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.quit")), jamonWriter);
      jamonWriter.write("</a>\n                ");
    }
    // Back appears from step 1 onward and calls the client's goBack. On the welcome step (0) it is
    // hidden.
    jamonWriter.write("\n                <a tabindex=\"-1\" class=\"btn\" href=\"#\" data-bind=\"visible: chosenStep() > 0, click: goBack\"><i class=\"icon-step-backward\"></i>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
    jamonWriter.write("</a>\n            </div>\n            <div class=\"span4 alignCenter\">\n                ");
    // Passes pageCount, 9 by default, so the pagination display matches the configured page total.
    __jamon_innerUnit__renderPagination(jamonWriter, pageCount);
    // Continue is visible only for steps 0 to 3. On the review step (4) it disappears, and the
    // review's submit button takes its place.
    jamonWriter.write("\n            </div>\n            <div class=\"span4 alignRight\">\n                <a class=\"btn btn-primary\"\n                    href=\"#\"\n                    data-bind=\"visible: chosenStep() < 4, click: continueClicked\"\n                    style=\"display: none\"\n                    >");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</a>\n            </div>\n        </div>\n    </div>\n</div>\n");
  }
  
  /**
   * Step 2 of the wizard. It writes a TLS warning with a settings link, the provider-specific
   * identity and credential inputs, a credentials test button with its status icons, then the
   * credentialsFurtherInfo hook and the key-authentication choice.
   */
  protected void __jamon_innerUnit__renderCreds(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<!-- Credentials portion -->\n    <div style=\"display:none\" data-bind=\"visible: chosenStep() === 2\">\n        <h1 id=\"credsTitle\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.creds")), jamonWriter);
    jamonWriter.write("</h1>\n        <div class=\"well\"> \n        <p id=\"tlsWarning\">\n            <i class='icon-exclamation-sign'></i>\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.creds.tlsNotEnabled")), jamonWriter);
    jamonWriter.write("\n                <a target=\"_blank\" href=\"");
    // Appends ?q=TLS to the settings link, so the settings page opens filtered on TLS. STRICT_HTML
    // escaping is used because the value sits inside an attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.getSettingsLink() + "?q=TLS"), jamonWriter);
    jamonWriter.write("\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.creds.tlsSetItHere")), jamonWriter);
    jamonWriter.write("\n                <i class=\"externalLink\"></i></a>\n            </p>\n            <div class=\"control-group\">\n                ");
    // The label, help title and help text each use a key. For provider "aws-ec2", the format call
    // yields message.addCloudHostsWizard.identity.aws-ec2.help.
    __jamon_innerUnit__renderLabel(jamonWriter, I18n.t("message.addCloudHostsWizard.identity." + provider), I18n.t("message.addCloudHostsWizard.identity.helpTitle"), I18n.t(String.format("message.addCloudHostsWizard.identity.%s.help", provider)));
    jamonWriter.write("\n                <div class=\"controls\">\n                    <input type=\"text\" class=\"input-xxlarge\" id=\"identity\" name=\"identity\"\n                        title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.identity." + provider + ".placeholder.id")), jamonWriter);
    jamonWriter.write("\"\n                        placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.identity." + provider + ".placeholder.id")), jamonWriter);
    jamonWriter.write("\"/>\n                    <span class=\"help-inline\" data-bind=\"text: identityError\"></span>\n                </div>\n            </div>\n            <div class=\"control-group\">\n                <div class=\"controls\">\n                    <input type=\"password\" class=\"input-xxlarge\" id=\"credential\" name=\"credential\"\n                        title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.identity." + provider + ".placeholder.key")), jamonWriter);
    jamonWriter.write("\"\n                        placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.identity." + provider + ".placeholder.key")), jamonWriter);
    jamonWriter.write("\"/>\n                    <span class=\"help-inline\" data-bind=\"text: credentialError\"></span>\n                </div>\n            </div>\n            <div class=\"control-group\">\n                <div class=\"controls\">\n                    <input type=\"button\" class=\"btn btn-primary btn-small\"\n                        value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.credentialsTest.button")), jamonWriter);
    jamonWriter.write("\"\n                        data-bind=\"click: testCredentials\"\n                        title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.credentialsTest.buttonTitle")), jamonWriter);
    // Three icons share the testCredentialsStatus observable: a spinner for 'progress', an error
    // icon for 'error' and a checkmark for 'success'. At most one is visible at a time, and all
    // start hidden.
    jamonWriter.write("\"/>\n                    <span style=\"display: none\" data-bind=\"visible: testCredentialsStatus()==='progress'\"\n                        class=\"IconSpinner16x16\"></span>\n                    <span style=\"display: none\" id=\"status\" data-bind=\"visible: testCredentialsStatus()==='error'\"\n                        class=\"IconError16x16\"></span>\n                    <span style=\"display: none\" id=\"status\" data-bind=\"visible: testCredentialsStatus()==='success'\"\n                        class=\"IconCheckmark16x16\"></span>\n                    <span data-bind=\"text: testCredentialsText\"></span>\n                </div>\n            </div>\n            <div class=\"control-group\">\n                <div class=\"controls\">\n                    ");
    // A subclass can add provider notes under the test button. By default nothing is written.
    __jamon_innerUnit__credentialsFurtherInfo(jamonWriter);
    jamonWriter.write("\n                </div>\n            </div>\n            ");
    // The key-choice fields sit inside this step's well, so they show and hide together with the
    // credentials.
    __jamon_innerUnit__renderAuthenticationType(jamonWriter);
    jamonWriter.write("   \n        </div>\n    </div>\n");
  }
  
  /**
   * Step 0 of the wizard. It writes the link to the classic wizard, the intro text, four numbered
   * step hints, the warning hook and the cluster chooser.
   */
  protected void __jamon_innerUnit__renderWelcome(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div style=\"display:none\" data-bind=\"visible: chosenStep() === 0\">\n<h1 id=\"welcomeTitle\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome")), jamonWriter);
    jamonWriter.write("</h1>\n    <div class=\"well\">\n        ");
    __jamon_innerUnit__renderClassicWizardOption(jamonWriter);
    jamonWriter.write("\n        <p>\n            ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome.text")), jamonWriter);
    jamonWriter.write("\n        </p>\n        <p>\n            <ul>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome.text.step1")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    // The step-2 hint takes the provider's display name as its argument. That name is looked up
    // under message.addCloudHostsWizard.providerName. plus the provider string.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome.text.step2", I18n.t("message.addCloudHostsWizard.providerName." + provider))), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome.text.step3")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome.text.step4")), jamonWriter);
    jamonWriter.write("</li>\n            </ul>\n        </p>\n        ");
    // Empty unless a subclass overrides it. It sits between the step list and the cluster
    // selection.
    __jamon_innerUnit__renderWarning(jamonWriter);
    jamonWriter.write("\n        ");
    // The cluster field is written inside the welcome step, so its clusterId value is posted with
    // the rest of the form from step 0 on.
    __jamon_innerUnit__renderClusterSelection(jamonWriter);
    jamonWriter.write("\n    </div>\n</div>\n");
  }
  
  /**
   * Writes the group name input, bound to customGroup. The prefilled value and the help text's
   * argument use the same literal, so a change to one should be made to both.
   */
  protected void __jamon_innerUnit__supplyCustomGroupName(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>\n    <div class=\"control-group\" id=\"customGroupDiv\">\n        ");
    // The default group name is passed as the help message's argument, so the help shows the value
    // the input starts with.
    __jamon_innerUnit__renderLabel(jamonWriter, I18n.t("message.addCloudHostsWizard.customGroup"), 
        I18n.t("message.addCloudHostsWizard.customGroup.helpTitle"), 
        I18n.t("message.addCloudHostsWizard.customGroup.help", "cloudera-cdh"));
    jamonWriter.write("\n        <div class=\"controls\">\n            <input type=\"text\" name=\"customGroup\" class=\"span2\" \n                data-bind=\"value: customGroup\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf("cloudera-cdh"), jamonWriter);
    jamonWriter.write("\"/>\n            <span class=\"help-inline\"\n                data-bind=\"text: customGroupError\"></span>\n        </div>\n    </div>\n</p>\n");
  }
  
  /**
   * Step 3 of the wizard. It delegates all of its content to the AddHostsWizardCDHSelection
   * template.
   */
  protected void __jamon_innerUnit__renderCDHSelection(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div style=\"display:none\" data-bind=\"visible: chosenStep() === 3\">\n    ");
    {
      // Creates the sub-template with this template's manager and passes VersionData.isSnapshot(),
      // the same flag the script sends as devMode.
      com.wellerix.server.web.cmf.AddHostsWizardCDHSelection __jamon__var_292 = new com.wellerix.server.web.cmf.AddHostsWizardCDHSelection(getTemplateManager());
      __jamon__var_292.renderNoFlush(jamonWriter, VersionData.isSnapshot());
    }
    jamonWriter.write("\n</div>\n");
  }
  
  /**
   * Assembles the whole wizard as one form. The order of the sections in the markup is not the
   * step order: visibility comes only from each section's chosenStep binding.
   */
  protected void __jamon_innerUnit__renderMain(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Multipart encoding is needed because renderAuthenticationType adds a file input for the
    // private key. The form posts to the relative URL cloud-setup.
    jamonWriter.write("<form class=\"form-horizontal\" id=\"mainForm\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf("cloud-setup"), jamonWriter);
    jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <input type=\"hidden\" value=\"");
    // The provider travels as a hidden field, so the POST carries it without any visible input.
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(provider), jamonWriter);
    jamonWriter.write("\" name=\"provider\" />\n            ");
    // Welcome is step 0, review 4, distribution selection 3, specifications 1 and credentials 2.
    // Reordering these calls changes only the markup order, not the wizard's flow.
    __jamon_innerUnit__renderWelcome(jamonWriter);
    jamonWriter.write("\n            ");
    __jamon_innerUnit__renderInstallReview(jamonWriter);
    jamonWriter.write("\n            ");
    __jamon_innerUnit__renderCDHSelection(jamonWriter);
    jamonWriter.write("\n            ");
    __jamon_innerUnit__renderSpecs(jamonWriter);
    jamonWriter.write("\n            ");
    __jamon_innerUnit__renderCreds(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div><!-- end of Main -->\n    ");
    // Buttons and script are written inside the form after all sections. The script's container
    // selector, #mainForm, then refers to this form.
    __jamon_innerUnit__renderBottomButtons(jamonWriter);
    jamonWriter.write("\n    ");
    __jamon_innerUnit__renderScript(jamonWriter);
    jamonWriter.write("\n</form>\n");
  }
  
  /**
   * Offers a link to use-existing-hosts, a relative URL, for users who want to add existing hosts
   * instead of cloud instances.
   */
  protected void __jamon_innerUnit__renderClassicWizardOption(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome.classicWizardMessage")), jamonWriter);
    jamonWriter.write("</p>\n    <div class=\"alignCenter\">\n        <a class=\"btn btn-primary\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf("use-existing-hosts"), jamonWriter);
    jamonWriter.write("\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.welcome.classicWizardLink")), jamonWriter);
    jamonWriter.write("\n        </a>\n    </div>\n");
  }
  
  /**
   * Shared by several steps. It writes the label in bold, then a ContextHelp popup titled
   * helpTitle whose body is helpText, written with STRICT_HTML escaping.
   */
  protected void __jamon_innerUnit__renderLabel(final java.io.Writer jamonWriter, final String label, final String helpTitle, final String helpText)
    throws java.io.IOException
  {
    jamonWriter.write("<label>\n        <strong>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(label), jamonWriter);
    jamonWriter.write("</strong>&nbsp;\n        ");
    {
      com.wellerix.server.web.cmf.ContextHelp __jamon__var_293 = new com.wellerix.server.web.cmf.ContextHelp(getTemplateManager());
      // A local fragment class that lets ContextHelp render the help text where it chooses. It
      // captures helpText from the enclosing method's parameters.
      class __jamon__instanceOf__0__Fragment_text extends AbstractTemplateImpl implements ContextHelp.Fragment_text
      {
        public __jamon__instanceOf__0__Fragment_text(TemplateManager p_manager)
        {
          super(p_manager);
        }
        /**
         * Wraps renderNoFlush in a Renderer, so the fragment can also be rendered through the
         * generic Renderer interface.
         */
        @Override public Renderer makeRenderer()
        {
          return new AbstractRenderer()
          {
            @Override public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
            {
              __jamon__instanceOf__0__Fragment_text.this.renderNoFlush(jamonWriter);
            }
          };
        }
        @Override public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
        {
          org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(helpText), jamonWriter);
        }
      }
      // Passes the title and a new fragment built on this template's manager. ContextHelp decides
      // when, and whether, the fragment body is written.
      __jamon__var_293.renderNoFlush(jamonWriter, helpTitle, 
      new __jamon__instanceOf__0__Fragment_text(getTemplateManager()));
    }
    jamonWriter.write("\n    </label>\n");
  }
  
  /**
   * Step 1 of the wizard. It writes the upgrade intro when applicable, then in order: region,
   * image, instance type, instance count, group name and the additional-specs hook.
   */
  protected void __jamon_innerUnit__renderSpecs(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div style=\"display:none\" data-bind=\"visible: chosenStep() === 1\">\n    <h1 id=\"specsTitle\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.specs")), jamonWriter);
    jamonWriter.write("</h1>\n    ");
    // The intro well appears only in UPGRADE mode. Every other mode goes straight to the
    // specification fields.
    if (mode == AddHostsWizardControllerBase.Mode.UPGRADE)
    {
      jamonWriter.write("\n        <div class=\"well\">\n            ");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.upgradeWizard.stepHostsIntro")), jamonWriter);
      jamonWriter.write("\n        </div>\n    ");
    }
    jamonWriter.write("\n    <div class=\"well\">\n        ");
    // Region comes first because its markup depends on whether autodetection succeeded. Both of
    // its branches still produce a field named region.
    __jamon_innerUnit__chooseRegion(jamonWriter);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__chooseImageId(jamonWriter);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__chooseHardwareId(jamonWriter);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__chooseNumberOfInstances(jamonWriter);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__supplyCustomGroupName(jamonWriter);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__renderAdditionalSpecs(jamonWriter);
    jamonWriter.write("\n    </div>\n    \n      \n</div>    \n");
  }
  
  /**
   * A plain text input bound to numInstances. Validation runs client-side, and its message,
   * invalidNumInstances, is passed in by renderScript and shown through numInstancesError.
   */
  protected void __jamon_innerUnit__chooseNumberOfInstances(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>\n    <div class=\"control-group\" id=\"numInstancesDiv\">\n        <label><strong>\n        ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.numInstances")), jamonWriter);
    jamonWriter.write("\n        </strong></label>\n        <div class=\"controls\">\n            <input type=\"text\" name=\"numInstances\" class=\"span1\"\n                data-bind=\"value: numInstances\" />\n            <span class=\"help-inline\"\n                data-bind=\"text: numInstancesError\"></span>\n        </div>\n    </div>\n</p>\n");
  }
  
  /**
   * Lets the user pick a preset OS or, only when customImagePossible is set, enter a custom image
   * id and username. The choice is carried by the isCustomImage radio pair.
   */
  protected void __jamon_innerUnit__chooseImageId(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>\n    <div class=\"control-group\">\n        ");
    // The help text combines two provider keys, the OS help and the preselected-images note, each
    // wrapped in p tags. It is then passed to renderLabel like any other help text.
    __jamon_innerUnit__renderLabel(jamonWriter, I18n.t("message.addCloudHostsWizard.os"), I18n.t("message.addCloudHostsWizard.os"), "<p>" + I18n.t(String.format("message.addCloudHostsWizard.os.%s.help", provider))
            + "</p><p>" + I18n.t("message.addCloudHostsWizard.preselectedImagesFurtherInfo." + provider)
            + "</p>");
    // The radio values are the strings "false" and "true". The client bindings elsewhere therefore
    // compare isCustomImage() with the string values 'true' and 'false', not with booleans.
    jamonWriter.write("\n            <div class=\"controls\">\n                <label class=\"radio\">\n                    <input type=\"radio\" name=\"isCustomImage\" value=\"false\" \n                       data-bind=\"checked: isCustomImage\" /> \n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.selectOS")), jamonWriter);
    jamonWriter.write("\n                </label>\n                <div class=\"control-group\">\n                    <div>\n                        <select class=\"span2\" name=\"os\" data-bind=\"value: selectedOs\">\n                            ");
    // Writes one option per OS in list order. Each option's value is os.getId(), which the form
    // posts as os.
    for (CloudConstants.OS os : oses)
    {
      jamonWriter.write(" \n                                <option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(os.getId()), jamonWriter);
      jamonWriter.write("\">\n                                ");
      // Each OS label is keyed by provider and OS id. For provider "aws-ec2" the key has the form
      // message.addCloudHostsWizard.os.aws-ec2.<os id>.
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(String.format("message.addCloudHostsWizard.os.%s.%s", provider, os.getId()))), jamonWriter);
      jamonWriter.write("\n                                </option>\n                            ");
    }
    jamonWriter.write("\n                        </select>\n                        ");
    // Adds a span that shows the underlying image id for the chosen OS. The client fills it
    // through the underlyingImageId binding.
    if (showUnderlyingImageId)
    {
      jamonWriter.write(" \n                            <span class=\"help-inline\">\n                                (");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(String.format("message.addCloudHostsWizard.customImage.%s.imageId", provider))), jamonWriter);
      jamonWriter.write(": <span data-bind=\"text: underlyingImageId\"></span>)\n                            </span>\n                        ");
    }
    jamonWriter.write("\n                        ");
    __jamon_innerUnit__renderPreselectedImagesFurtherInfo(jamonWriter);
    jamonWriter.write("\n                    </div>\n                </div>\n                ");
    // Without this flag, only the "false" radio exists, so isCustomImage can never become 'true'
    // from this form.
    if (customImagePossible)
    {
      jamonWriter.write("\n                    <div class=\"control-group\">\n                        <label class=\"radio\">\n                            <input type=\"radio\" name=\"isCustomImage\" value=\"true\" \n                                data-bind=\"checked: isCustomImage\" />  \n                            ");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.customImage.desc")), jamonWriter);
      // Both custom inputs follow the radio: they are enabled only while isCustomImage() equals
      // the string 'true'.
      jamonWriter.write("\n                        </label>\n                            <input type=\"text\" name=\"imageId\" class=\"span2 inline\"\n                                data-bind=\"value: imageId, enabled: isCustomImage() === 'true'\" \n                                title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.customImage.placeholder.imageId")), jamonWriter);
      jamonWriter.write("\"\n                                placeholder=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.customImage.placeholder.imageId")), jamonWriter);
      jamonWriter.write("\" />\n                            <input type=\"text\" name=\"username\" class=\"span2 inline\"\n                                data-bind=\"value: username, enabled: isCustomImage() === 'true'\" \n                                title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.customImage.placeholder.username")), jamonWriter);
      jamonWriter.write("\"\n                                placeholder=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.customImage.placeholder.username")), jamonWriter);
      jamonWriter.write("\"/>\n                            <span class=\"help-inline\"\n                                data-bind=\"text: imageIdUsernameError\"></span> \n                    </div>\n                ");
    }
    jamonWriter.write("\n            </div>\n    </div>\n</p>\n");
  }
  
  /**
   * Step 4, the last one. It lists the chosen settings, shows a provider-specific warning for
   * aws-ec2 and holds the submit button that posts the form.
   */
  protected void __jamon_innerUnit__renderInstallReview(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div style=\"display:none\" data-bind=\"visible: chosenStep() === 4\">\n<h1 id=\"reviewTitle\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review")), jamonWriter);
    jamonWriter.write("</h1>\n    <div class=\"well\">\n        <p>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.text")), jamonWriter);
    // Exactly one of the two OS blocks is visible, selected by comparing isCustomImage() with the
    // strings 'false' and 'true'.
    jamonWriter.write("</p>\n        <p>\n        <dl class=\"dl-horizontal\">\n            <div data-bind=\"visible: isCustomImage() === 'false'\">\n                <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.os")), jamonWriter);
    jamonWriter.write("</dt>\n                <dd><span id=\"reviewOs\"></span></dd>\n            </div>\n            \n            <div data-bind=\"visible: isCustomImage() === 'true'\">\n                <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.os")), jamonWriter);
    // An empty value is replaced with a non-breaking space, so the cell is never left blank. The
    // same pattern is used for username, instance count and group name.
    jamonWriter.write("</dt>\n                <dd><span data-bind=\"text: imageId() === '' ? '&nbsp;' : imageId()\"></span>&nbsp;\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.customImage")), jamonWriter);
    jamonWriter.write("</dd>\n                <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.username")), jamonWriter);
    jamonWriter.write("</dt>\n                <dd><span data-bind=\"text: username() === '' ? '&nbsp;' : username()\"></span></dd>\n            </div>\n            \n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.instanceType")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd><span id=\"reviewInstanceType\"></span></dd>\n            \n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.instanceCount")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd><span data-bind=\"text: numInstances() === '' ? '&nbsp;' : numInstances()\"></span></dd>\n            \n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.groupName")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd><span data-bind=\"text: customGroup() === '' ? '&nbsp;' : customGroup()\"></span></dd>\n        </dl>\n        <dl class=\"dl-horizontal\">\n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.cdhRelease")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd><span id=\"reviewCDHRelease\"></span></dd>\n            \n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.impala")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd><span id=\"reviewImpala\"></span></dd>\n            \n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.cmAgent")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd><span id=\"reviewCMAgent\"></span></dd>\n\n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.solr")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd><span id=\"reviewSolr\"></span></dd>\n        </dl>\n        </p>\n        ");
    // Only the aws-ec2 provider gets the warning and its help popup. Other providers see no
    // paragraph at all.
    if (provider.equals("aws-ec2"))
    {
      jamonWriter.write("\n            <p>\n                <i class='icon-exclamation-sign'></i>&nbsp;");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.aws-ec2.warning")), jamonWriter);
      jamonWriter.write("\n                ");
      {
        com.wellerix.server.web.cmf.ContextHelp __jamon__var_294 = new com.wellerix.server.web.cmf.ContextHelp(getTemplateManager());
        // This fragment's body is the output of renderAWSReviewWarning rather than plain text, so
        // the popup contains a paragraph and a numbered list.
        class __jamon__instanceOf__1__Fragment_text extends AbstractTemplateImpl implements ContextHelp.Fragment_text
        {
          public __jamon__instanceOf__1__Fragment_text(TemplateManager p_manager)
          {
            super(p_manager);
          }
          @Override public Renderer makeRenderer()
          {
            return new AbstractRenderer()
            {
              @Override public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
              {
                __jamon__instanceOf__1__Fragment_text.this.renderNoFlush(jamonWriter);
              }
            };
          }
          @Override public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
          {
            jamonWriter.write("\n                    ");
            // Calls through the outer instance, so a subclass that overrides
            // renderAWSReviewWarning changes the popup content.
            AddCloudHostsWizardMainBaseImpl.this.__jamon_innerUnit__renderAWSReviewWarning(jamonWriter);
            jamonWriter.write("\n                ");
          }
        }
        __jamon__var_294.renderNoFlush(jamonWriter, I18n.t("message.addCloudHostsWizard.review.aws-ec2.warning.helpTitle"), 
        new __jamon__instanceOf__1__Fragment_text(getTemplateManager()));
      }
      jamonWriter.write("\n            </p>\n        ");
    }
    // This submit button is the only one the form writes. It is enabled only while the client's
    // enableStartInstall() returns true.
    jamonWriter.write("\n        <div class=\"control-group\">\n            <div class=\"controls\">\n                <button class=\"btn btn-large btn-primary\" type=\"submit\" name=\"submit\"\n                    data-bind=\"enable: enableStartInstall()\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.startInstallation")), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</div>\n");
  }
  
  /**
   * Writes the instance-type select under the name hardwareId. Its options come from hardwareIds,
   * and their labels are keyed by provider.
   */
  protected void __jamon_innerUnit__chooseHardwareId(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>\n    <div class=\"control-group\">\n        ");
    __jamon_innerUnit__renderLabel(jamonWriter, I18n.t("message.addCloudHostsWizard.instanceType"), I18n.t("message.addCloudHostsWizard.instanceType"), I18n.t("message.addCloudHostsWizard.instanceType.help"));
    // The select has no data-bind, so its value reaches the server only through the form post.
    jamonWriter.write("\n        <div class=\"controls\">\n            <label class=\"select\">\n                <select class=\"span2\" name=\"hardwareId\">\n                    ");
    // Options appear in list order, so the first entry is the preselected instance type.
    for (CloudConstants.HardwareId hardwareId : hardwareIds)
    {
      jamonWriter.write("\n                        <option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(hardwareId.getId()), jamonWriter);
      jamonWriter.write("\">\n                        ");
      // Each label key has the form message.addCloudHostsWizard.hardwareId.<provider>.<hardware
      // id>.
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(String.format("message.addCloudHostsWizard.hardwareId.%s.%s", provider, hardwareId.getId()))), jamonWriter);
      jamonWriter.write("\n                        </option> \n                    ");
    }
    jamonWriter.write("\n                </select>\n            </label>\n        </div>\n    </div>\n<p>\n");
  }
  
  // Hook for subclasses; renders nothing by default.
  protected void __jamon_innerUnit__renderWarning(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  // Hook for subclasses; renders nothing by default.
  protected void __jamon_innerUnit__renderAdditionalSpecs(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  // Hook for subclasses; renders nothing by default.
  protected void __jamon_innerUnit__renderPreselectedImagesFurtherInfo(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  // Hook for subclasses; renders nothing by default.
  protected void __jamon_innerUnit__credentialsFurtherInfo(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  /**
   * Writes the region field in one of two forms. If a region was detected, it shows that region
   * with help text and stores it in a hidden input. If not, it shows an error alert and a select
   * built from regions.
   */
  protected void __jamon_innerUnit__chooseRegion(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Detection succeeded, so the user cannot change the region on this page: only a hidden input
    // is written.
    if (autodetectedRegion != null)
    {
      jamonWriter.write("\n        <p>\n            <span id=\"status\" class=\"icon-info-sign\"></span>\n            ");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.regionAutodetected")), jamonWriter);
      jamonWriter.write("\n            ");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(String.format("message.addCloudHostsWizard.region.%s.%s", provider, autodetectedRegion.getId()))), jamonWriter);
      jamonWriter.write("\n            ");
      {
        com.wellerix.server.web.cmf.ContextHelp __jamon__var_295 = new com.wellerix.server.web.cmf.ContextHelp(getTemplateManager());
        class __jamon__instanceOf__2__Fragment_text extends AbstractTemplateImpl implements ContextHelp.Fragment_text
        {
          public __jamon__instanceOf__2__Fragment_text(TemplateManager p_manager)
          {
            super(p_manager);
          }
          @Override public Renderer makeRenderer()
          {
            return new AbstractRenderer()
            {
              @Override public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
              {
                __jamon__instanceOf__2__Fragment_text.this.renderNoFlush(jamonWriter);
              }
            };
          }
          @Override public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
          {
            jamonWriter.write("\n                ");
            org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.region.help")), jamonWriter);
            jamonWriter.write("\n            ");
          }
        }
        __jamon__var_295.renderNoFlush(jamonWriter, I18n.t("message.addCloudHostsWizard.region.helpTitle"), 
        new __jamon__instanceOf__2__Fragment_text(getTemplateManager()));
      }
      jamonWriter.write("\n        </p>\n        <input type=\"hidden\" name=\"region\" value=\"");
      // Carries the detected region id under the same name, region, that the select uses in the
      // other branch.
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(autodetectedRegion.getId()), jamonWriter);
      jamonWriter.write("\"/>\n    ");
    }
    else
    {
      // Detection failed, so the user must pick from regions. The select is bound to
      // selectedRegion for the client script.
      jamonWriter.write("\n    \t<div class=\"alert alert-error\">\n            <span id=\"status\" class=\"IconError16x16\"></span>\n            <span><b>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.regionAutodetectionFailed")), jamonWriter);
      jamonWriter.write("</b></span>\n            <span>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.regionAutodetectionInfo")), jamonWriter);
      jamonWriter.write("</span>\n    \t</div>\n    \t<label class=\"select\">\n\t        ");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.region")), jamonWriter);
      jamonWriter.write(": \n\t        <select class=\"span2\" name=\"region\" data-bind=\"value: selectedRegion\">\n\t            ");
      // Writes one option per region, whose label is keyed by provider and region id, for example
      // message.addCloudHostsWizard.region.aws-ec2.<region id>.
      for (CloudConstants.Region region : regions)
      {
        jamonWriter.write("\n\t                <option value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(region.getId()), jamonWriter);
        jamonWriter.write("\">\n\t                ");
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(String.format("message.addCloudHostsWizard.region.%s.%s", provider, region.getId()))), jamonWriter);
        jamonWriter.write("\n\t                </option>\n\t            ");
      }
      jamonWriter.write(" \n\t        </select>\n    \t</label>\n    ");
    }
    jamonWriter.write("\n");
  }
  
  // Hook for subclasses; renders nothing by default.
  protected void __jamon_innerUnit__hardwareIdFurtherInfo(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  /**
   * The body of the aws-ec2 review popup: an intro paragraph and four localized steps.
   */
  protected void __jamon_innerUnit__renderAWSReviewWarning(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>\n        ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.aws-ec2.warning.help")), jamonWriter);
    jamonWriter.write("\n    </p>\n    <ol>\n        <li>");
    // The first step's message gets an anchor to the EC2 console as its argument and is written
    // with Escaping.NONE, so that anchor stays live markup. Steps two to four are HTML-escaped.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.aws-ec2.warning.help.step1", "<a target='_blank' href='https://console.aws.amazon.com/ec2/'>AWS EC2 Console<span class='externalLink'></span></a>")), jamonWriter);
    jamonWriter.write("</li>\n        <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.aws-ec2.warning.help.step2")), jamonWriter);
    jamonWriter.write("</li>\n        <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.aws-ec2.warning.help.step3")), jamonWriter);
    jamonWriter.write("</li>\n        <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.review.aws-ec2.warning.help.step4")), jamonWriter);
    jamonWriter.write("</li>\n    </ol>\n");
  }
  
  /**
   * Writes the clusterId field only when it is needed: a drop-down for two or more clusters, a
   * hidden input for exactly one, and nothing for an empty list.
   */
  protected void __jamon_innerUnit__renderClusterSelection(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // With several clusters, each option shows the cluster's name and posts its id. The first
    // cluster in the list is preselected.
    if (clusters.size() > 1)
    {
      jamonWriter.write("\n<div class=\"well\">\n    <div class=\"control-group\">\n        <label class=\"control-label bold\">");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
      jamonWriter.write("</label>\n        <div class=\"controls\">\n            <select name=\"clusterId\">\n                ");
      for (DbCluster cluster : clusters)
      {
        jamonWriter.write("\n                <option value=\"");
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(cluster.getId()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(cluster.getName()), jamonWriter);
        jamonWriter.write("</option>\n                ");
      }
      jamonWriter.write("\n            </select>\n        </div>\n    </div>\n</div>\n");
    }
    else
    {
      // With exactly one cluster there is nothing to choose, so its id is posted silently.
      if (clusters.size() == 1)
      {
        jamonWriter.write("\n<input name=\"clusterId\" type=\"hidden\" value=\"");
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(clusters.get(0).getId()), jamonWriter);
        jamonWriter.write("\"/>\n");
      }
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes the SSH key choice: a generated key, or a supplied private key file with an optional
   * passphrase. The choice is carried by the isSuppliedKey radio pair.
   */
  protected void __jamon_innerUnit__renderAuthenticationType(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"control-group\">\n        ");
    __jamon_innerUnit__renderLabel(jamonWriter, I18n.t("message.addCloudHostsWizard.auth"), I18n.t("message.addCloudHostsWizard.auth.helpTitle"), I18n.t("message.addCloudHostsWizard.auth.help"));
    // As with isCustomImage, the radio values are the strings "false" and "true". The dependent
    // inputs compare isSuppliedKey() with 'true'.
    jamonWriter.write("\n        <div class=\"controls\">\n            <label class=\"radio\">\n                <input type=\"radio\" name=\"isSuppliedKey\" value=\"false\" \n                    data-bind=\"checked: isSuppliedKey\" /> ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.key.generated")), jamonWriter);
    jamonWriter.write("\n            </label>\n        </div>\n    </div>\n    <div class=\"control-group\">\n       <div class=\"controls\">\n           <label class=\"radio\">\n                <input type=\"radio\" name=\"isSuppliedKey\" value=\"true\" \n                    data-bind=\"checked: isSuppliedKey\" /> ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.key.supplied")), jamonWriter);
    // The file input and the passphrase input are enabled only while a supplied key is chosen. The
    // client validates them through privateKeyError and the passphraseDontMatch message from
    // renderScript.
    jamonWriter.write("\n            </label> \n            <input name=\"privateKey\" class=\"span3\" type=\"file\" data-bind=\"enable: isSuppliedKey() === 'true'\"/>\n            <span class=\"help-inline\" data-bind=\"text: privateKeyError\"\n                style=\"padding-left: 55px\"></span> <!-- Fixes layout issue with file pickers. -->\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <div class=\"controls\">\n            <input type=\"password\" class=\"input-medium\" name=\"passphrase\" data-bind=\"value: passphrase, enable: isSuppliedKey() === 'true'\",\n                title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.key.passphrasePlaceholder")), jamonWriter);
    jamonWriter.write("\"\n                placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.key.passphrasePlaceholder")), jamonWriter);
    jamonWriter.write("\"/>\n            <span class=\"showTooltip\" data-placement=\"right\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.privateKeyPassphrase")), jamonWriter);
    jamonWriter.write("\"><i class=\"icon-question-sign\"></i></span>\n        </div>\n    </div>\n");
  }
  
}
