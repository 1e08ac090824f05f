package com.wellerix.server.web.common;

import com.wellerix.server.web.common.include.ProductNameAndVersion;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

public class AboutImpl
  extends ModalDialogBaseImpl
  implements com.wellerix.server.web.common.About.Intf
{
  
  /**
   * Static because it runs inside the super(...) argument list, before the instance exists. The id
   * is replaced only when the caller left it unset, so an explicit id wins.
   */
  protected static About.ImplData __jamon_setOptionalArguments(About.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("aboutModal");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AboutImpl(TemplateManager p_templateManager, About.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after the defaulting above, so when the caller gave no id this holds "aboutModal".
    m_id = p_implData.getId();
    m_isTrialOn = p_implData.getIsTrialOn();
  }
  
  private final java.lang.String m_id;
  private final boolean m_isTrialOn;
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    
    Instant now = new Instant();
    
    jamonWriter.write("<p><strong>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.version")), jamonWriter);
    
    jamonWriter.write("</strong>: ");
    
    {
      // The version text comes from ProductNameAndVersion, which gets the trial flag and renders
      // without flushing into the same writer.
      ProductNameAndVersion productNameAndVersion = new ProductNameAndVersion(getTemplateManager());
      productNameAndVersion.renderNoFlush(jamonWriter
        , m_isTrialOn
        );
    }
    jamonWriter.write("</p>\n");
    
    jamonWriter.write("<p><strong>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.javaVmName")), jamonWriter);
    
    jamonWriter.write("</strong>: ");
    
    // System property values are HTML-escaped the same way as the localized labels.
    Escaping.HTML.write(StandardEmitter.valueOf(System.getProperty("java.vm.name")), jamonWriter);
    
    jamonWriter.write("</p>\n");
    
    jamonWriter.write("<p><strong>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.javaVersion")), jamonWriter);
    
    jamonWriter.write("</strong>: ");
    
    Escaping.HTML.write(StandardEmitter.valueOf(System.getProperty("java.version")), jamonWriter);
    
    jamonWriter.write("</p>\n");
    
    jamonWriter.write("<p><strong>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.serverTime")), jamonWriter);
    
    jamonWriter.write("</strong>: ");
    
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeDateTimeMedium(now)), jamonWriter);
    
    jamonWriter.write(", ");
    
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.getTimezoneFullDisplayName(now)), jamonWriter);
    
    jamonWriter.write(" (");
    
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.getTimezoneDisplayName(now)), jamonWriter);
    
    jamonWriter.write(")</p>\n");
    
    jamonWriter.write("<p>");
    
    // The copyright footer message contains markup, so it is written unescaped.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.copyRightFooter", "" + now.toDateTime().year().get())), jamonWriter);
    
    jamonWriter.write("</p>\n");
    
  }
  
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    
    // Heading text for the dialog, HTML-escaped like the body labels.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.about")), jamonWriter);
    
    jamonWriter.write("\n");
    
  }
  
  
}
