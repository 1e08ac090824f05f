/*
 * Jamon implementation that writes an ordered list of links. The first numberToShow links become
 * list items, and any remaining links go into a dropdown item labelled with a count or with
 * messageOverride. Each link is drawn by a nested LinkRenderer.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;

public class LinkListRendererImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.include.LinkListRenderer.Intf
{
  private final java.util.List<Link> links;
  private final java.lang.String messageOverride;
  private final java.lang.String clazz;
  private final java.lang.Integer numberToShow;
  private final boolean showIcon;
  
  /**
   * Fills in the defaults for any optional argument its setter never touched: no message override,
   * a fixed class string, Integer.MAX_VALUE so that every link is shown, and icons on.
   */
  protected static com.wellerix.server.web.common.include.LinkListRenderer.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.common.include.LinkListRenderer.ImplData p_implData)
  {
    
    if (!p_implData.getMessageOverride__IsNotDefault())
    {
      p_implData.setMessageOverride(null);
    }
    
    if (!p_implData.getClazz__IsNotDefault())
    {
      p_implData.setClazz("ordered-link-list list-unstyled unstyled");
    }
    
    if (!p_implData.getNumberToShow__IsNotDefault())
    {
      p_implData.setNumberToShow(Integer.MAX_VALUE);
    }
    
    if (!p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    
    return p_implData;
  }
  
  public LinkListRendererImpl(final org.jamon.TemplateManager p_templateManager, final com.wellerix.server.web.common.include.LinkListRenderer.ImplData p_implData)
  {
    // Defaults are applied before the fields are copied, so every optional field holds either the
    // caller's value or its default.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    links = p_implData.getLinks();
    messageOverride = p_implData.getMessageOverride();
    clazz = p_implData.getClazz();
    numberToShow = p_implData.getNumberToShow();
    showIcon = p_implData.getShowIcon();
    
  }
  

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  
    // Example: with 7 links and numberToShow 5, 5 are shown inline and 2 are hidden, so
    // label.showNMore receives "2"; with the default MAX_VALUE the size wins and nothing is
    // hidden.
    Integer actualNumberToShow = Math.min(links.size(), numberToShow);
    String message = messageOverride;
    if (message == null) {
      // The default label is built even when nothing is hidden, but it is written only inside the
      // dropdown branch.
      message = I18n.t("label.showNMore", Integer.toString(links.size() - actualNumberToShow));
    }

    jamonWriter.write("<ol class=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( clazz ), jamonWriter);
    jamonWriter.write("\">\n    ");
    
        
    // Inline items pass this template's showIcon to each LinkRenderer.
    for (Link link : links.subList(0, actualNumberToShow)) {
    
    jamonWriter.write("\n        <li>\n            ");
    {
      com.wellerix.server.web.common.include.LinkRenderer __jamon__var_228 
          = new com.wellerix.server.web.common.include.LinkRenderer(getTemplateManager())
      ;

      __jamon__var_228.setShowIcon(showIcon);
      
      __jamon__var_228.renderNoFlush(jamonWriter, link);
    }
    jamonWriter.write("\n        </li>\n    ");
  
    } // this closes the for loop
    
jamonWriter.write("\n    ");

    // The dropdown item exists only when at least one link is hidden.
    if (links.size() - actualNumberToShow > 0) {
    
    jamonWriter.write("\n        <li style=\"position: relative;\">\n\t\t\t<a href=\"#\" class=\"dropdown dropdown-toggle\" data-toggle=\"dropdown\">\n\t\t\t    ");
     org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
    jamonWriter.write(" <b class=\"caret\"></b>\n\t\t\t</a>\n\t\t\t<ol class=\"dropdown-menu\">\n\t\t\t    ");

    
    for (Link link : links.subList(actualNumberToShow, links.size())) {
    
    jamonWriter.write("\n\t\t\t       <li>\n\t\t\t           ");
    {
      com.wellerix.server.web.common.include.LinkRenderer __jamon__var_229 
          = new com.wellerix.server.web.common.include.LinkRenderer(getTemplateManager())
      ;

      
      // There is no setShowIcon call here, so dropdown items use LinkRenderer's own default for
      // showIcon instead of this template's value.
      __jamon__var_229.renderNoFlush(jamonWriter, link);
    }
    jamonWriter.write("\n\t\t\t       </li>\n\t\t\t    ");
  
    } // this closes the for loop
    
    jamonWriter.write("\n\t\t\t</ol>\n\t    </li>\n    ");
  
    }
      

    
  
    jamonWriter.write("\n</ol>\n");
  }
  

}
