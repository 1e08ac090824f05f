/*
 * Renders the events search page: a div holding the EventSearch include, given the event server
 * logs URL, and a title bar that joins breadcrumbs, the localized "label.events" title and a time
 * control. The constructor fills optional-argument defaults up the chain, then keeps
 * timeControlModel and eventServerLogsUrl in final fields that both render hooks read.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.cmf.include.EventSearch;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class EventSearchPageImpl
  extends EventsBaseImpl
  implements EventSearchPage.Intf
{


  /**
   * Adds no defaults of its own and defers to EventsBaseImpl, so the ancestors' optional arguments
   * are set before implData is used.
   */
  protected static EventSearchPage.ImplData __jamon_setOptionalArguments(EventSearchPage.ImplData implData)
  {
    EventsBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }

  public EventSearchPageImpl(TemplateManager p_templateManager, EventSearchPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before any superclass constructor reads
    // implData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    eventServerLogsUrl = p_implData.getEventServerLogsUrl();
  }
  
  private final TimeControlModel timeControlModel;
  private final String eventServerLogsUrl;

  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"global-history\">\n");
    EventSearch _jamon_eventSearch_1 = new EventSearch(getTemplateManager());
    // Writes into the page's writer without flushing, so the include lands in order inside the
    // div.
    _jamon_eventSearch_1.renderNoFlush(jamonWriter, eventServerLogsUrl);
    jamonWriter.write("\n</div>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBreadcrumbsAndTimeControl _jamon_titleBreadcrumbsAndTimeControl_1 = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    // Uses the model kept by the constructor; the title text is the localized label.events string.
    _jamon_titleBreadcrumbsAndTimeControl_1.setTimeControlModel(timeControlModel);
    _jamon_titleBreadcrumbsAndTimeControl_1.renderNoFlush(jamonWriter, I18n.t("label.events"));
    jamonWriter.write("\n");
  }
}
