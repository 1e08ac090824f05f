/*
 * Renders the error page body: it shows the exception through RenderException, then logs it
 * through a throttled logger, and it fills the title bar with the localized server-error label.
 */
package com.wellerix.server.web.common;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionReportImpl extends SimpleBaseImpl
  implements ExceptionReport.Intf
{
  private final Throwable e;
  private final String path;
  private final boolean isTrialOn;
  private final boolean showStacktrace;
  private static final Logger LOG = LoggerFactory.getLogger(ExceptionReport.class);
  
  /**
   * Static, so a single throttled logger with a 15-minute duration is shared by every render of
   * this page.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, 
  
    Duration.standardMinutes(15L));
  
  /**
   * Declares no optional arguments of its own, so it only applies the parent's defaults.
   */
  protected static ExceptionReport.ImplData __jamon_setOptionalArguments(ExceptionReport.ImplData p_implData)
  {
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Optional defaults are applied before super runs, and the required values are then copied into
   * final fields, so the proxy's reset after rendering does not affect this instance.
   */
  public ExceptionReportImpl(TemplateManager p_templateManager, ExceptionReport.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.e = p_implData.getE();
    this.path = p_implData.getPath();
    this.isTrialOn = p_implData.getIsTrialOn();
    this.showStacktrace = p_implData.getShowStacktrace();
  }
  
  /**
   * Logging comes after the exception has been written, so a failure while rendering skips the log
   * entry; the throwable goes to the log at info level together with the path.
   */
  protected void child_render_2(Writer jamonWriter) throws IOException
  {
    RenderException renderException = new RenderException(getTemplateManager());
    renderException.renderNoFlush(jamonWriter, this.e, this.path, this.isTrialOn, this.showStacktrace);
    jamonWriter.write("\n\n");
    
    THROTTLED_LOG.info("Exception report generated accessing " + this.path, this.e);
  }
  

  /**
   * Renders the shared TitleBar component with the localized server-error label.
   */
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.serverError"));
    jamonWriter.write("\n");
  }
}
