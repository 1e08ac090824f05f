/*
 * Renders the dialog body as HTML: a walkthrough that checks HDFS encryption by creating a key and
 * an encryption zone, writing a file into it, reading it back through the normal path and the raw
 * reserved path, and then pointing to ACL help. The constructor first fills in defaults for any
 * optional arguments left unset, then copies every argument into final fields, so one render works
 * with values fixed at construction. initUser writes the login line that starts each command
 * block, choosing kinit or su from the Kerberos flag. The link to the KMS ACL configuration is
 * added only when a dependent KMS service was given.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs.encryption;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class TutorialDialogImpl
  extends ModalDialogBaseImpl
  implements TutorialDialog.Intf
{
  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  private final DbService dependentKMS;
  private final boolean isKerberosEnabled;
  /**
   * Applies this dialog's defaults to arguments the caller did not set: hidden at first, the
   * modal-lg class, the id tutorialDialog, and not destroyed on close. The base class defaults are
   * applied after these.
   */
  protected static TutorialDialog.ImplData __jamon_setOptionalArguments(TutorialDialog.ImplData p_implData)
  {
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("tutorialDialog");
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public TutorialDialogImpl(org.jamon.TemplateManager p_templateManager, TutorialDialog.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so they are in place before any field below
    // is read from p_implData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
    dependentKMS = p_implData.getDependentKMS();
    isKerberosEnabled = p_implData.getIsKerberosEnabled();
  }
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title text is HTML-escaped.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.section6.desc") ), jamonWriter);
  }
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // Body messages are written with NONE escaping so that markup inside the translated text
    // renders. User names, the URL and the link text are escaped separately.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.validation.desc") ), jamonWriter);
    jamonWriter.write("</p>\n\n<div>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.validation.desc1") ), jamonWriter);
    jamonWriter.write("</div>\n<pre class=\"regular-command\">");
    // initUser HTML-escapes the placeholder, so "<KEY_ADMIN_USER>" is written as
    // &lt;KEY_ADMIN_USER&gt; and shows literally in the page.
    __jamon_innerUnit__initUser(jamonWriter, "<KEY_ADMIN_USER>");
    jamonWriter.write("\n<span>hadoop key create mykey1</span>\n<span>hadoop fs -mkdir /tmp/zone1</span>\n</pre>\n\n<div>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.validation.desc2") ), jamonWriter);
    jamonWriter.write("</div>\n<pre class=\"regular-command\">");
    __jamon_innerUnit__initUser(jamonWriter, "hdfs");
    jamonWriter.write("\n<span>hdfs crypto -createZone -keyName mykey1 -path /tmp/zone1</span>\n</pre>\n\n<div>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.validation.desc3") ), jamonWriter);
    jamonWriter.write("</div>\n<pre class=\"regular-command\">");
    __jamon_innerUnit__initUser(jamonWriter, "<KEY_ADMIN_USER>");
    // Inside this block the shell redirect is pre-escaped as &gt; because it is written raw.
    jamonWriter.write("\n<span>echo \"Hello World\" &gt; /tmp/helloWorld.txt</span>\n<span>hadoop fs -put /tmp/helloWorld.txt /tmp/zone1</span>\n<span>hadoop fs -cat /tmp/zone1/helloWorld.txt</span>\n<span>rm /tmp/helloWorld.txt</span>\n</pre>\n\n<div>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.validation.desc4") ), jamonWriter);
    jamonWriter.write("</div>\n<pre class=\"regular-command\">");
    __jamon_innerUnit__initUser(jamonWriter, "hdfs");
    // As hdfs, this block reads the file through /.reserved/raw, which returns the stored bytes
    // without decryption, and then removes the test zone.
    jamonWriter.write("\n<span>hadoop fs -cat /.reserved/raw/tmp/zone1/helloWorld.txt</span>\n<span>hadoop fs -rm -R /tmp/zone1</span>\n</pre>\n\n<p>");
    // The ACL help message takes a help URL, built from the cm-kt-acl topic, as its argument.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.validation.aclHelp", CmfPath.Help.generateTinyUrlWithMajorMinor("cm-kt-acl")) ), jamonWriter);
    jamonWriter.write("</p>\n");
    // This section is skipped when no KMS service was passed, because the configuration URL is
    // built from that service.
    if( dependentKMS != null ) {
      jamonWriter.write("\n<p><a target=\"_blank\" href=\"");
      // The URL goes inside an href attribute, so it uses strict HTML escaping; the query names
      // the kms-acls.xml safety valve setting.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Service.getConfigPathWithQuery(dependentKMS, "kms-acls.xml_role_safety_valve") ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.service.hdfs.encryption.validation.aclConfig") ), jamonWriter);
      jamonWriter.write("<i class=\"externalLink\"></i></a></p>\n");
    }
    jamonWriter.write("\n");
  }
  
  // Writes the login step for the given user: kinit when Kerberos is on, su otherwise.
  protected void __jamon_innerUnit__initUser(Writer jamonWriter, String user)
    throws IOException
  {
    // With user "hdfs" and Kerberos on, this writes "<span># Initialize
    // Kerberos</span>\n<span>kinit hdfs</span>". With Kerberos off it writes "<span>su
    // hdfs</span>".
    if( isKerberosEnabled ) {
      jamonWriter.write("<span># Initialize Kerberos</span>\n<span>kinit ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( user ), jamonWriter);
      jamonWriter.write("</span>");
    }
    else {
      jamonWriter.write("<span>su ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( user ), jamonWriter);
      jamonWriter.write("</span>");
    }
  }
  
}
