/*
 * Renders a Bootstrap-style tab strip with one tab per nameservice of an HDFS service, and marks
 * the tab named by key as active. renderNoFlush asks the service handler for a DfsConnector and
 * reads its nameservices. It then calls the sub-tab unit once per entry. Each tab links back to
 * the same CmfPath page and passes the nameservice as the key query parameter. All four fields are
 * copied from the ImplData in the constructor and are only read afterwards.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.net.URLEncoder;
import java.util.Set;

public class NameserviceSubTabsImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.NameserviceSubTabs.Intf
{
  /**
   * No argument of this template has a default, so the data goes to the superclass unchanged.
   */
  protected static com.wellerix.server.web.cmf.include.NameserviceSubTabs.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.NameserviceSubTabs.ImplData p_implData)
  {
    return p_implData;
  }
  
  public NameserviceSubTabsImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.NameserviceSubTabs.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    hdfsSH = p_implData.getHdfsSH();
    type = p_implData.getType();
    key = p_implData.getKey();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    DfsConnector dfsConn = hdfsSH.createConnector(DfsConnector.TYPE, service);
    Set<String> nameservices = dfsConn.getNameservices();
    // With zero or one nameservice, only the trailing blank lines are written; tabs appear in the
    // set's iteration order.
    if (nameservices.size() > 1)
    { // tabs are only shown when there is more than one nameservice
      jamonWriter.write("\n    <ul class=\"nav nav-tabs\">\n    "); 
      for (String nameservice : nameservices)
      { // for ( String nameservice : nameservices )
        jamonWriter.write("\n        "); 
        this.__jamon_innerUnit__renderSubTab(jamonWriter, nameservice);
        jamonWriter.write("\n    "); 
      } // for ( String nameservice : nameservices )
      jamonWriter.write("\n    </ul>\n    "); 
    }
    jamonWriter.write("\n\n"); 
  }

  private void __jamon_innerUnit__renderSubTab(final java.io.Writer jamonWriter, final String nameservice)
    throws java.io.IOException
  {
    // A null key leaves every tab inactive, and the match is exact and case-sensitive; e.g. key
    // "ns2" with nameservices ns1 and ns2 makes ns2 bold with no link, while ns1 links to the page
    // with ?key=ns1.
    boolean active = key != null && key.equals(nameservice);
    String url = CmfPath.to(type, service);
    try
    {
      // URLEncoder encodes for query strings, so a space becomes + and other reserved characters
      // become percent escapes; if the call threw, url would stay the bare path with no key.
      url = url + "?key=" + URLEncoder.encode(nameservice, "UTF8");
    }
    catch (java.io.UnsupportedEncodingException ex)
    {
      // UTF8 should always be supported
    }
    String label = I18n.t("label.hdfs.nameserviceAnd", nameservice);
    jamonWriter.write("<li class=\""); 
    if (active) {	jamonWriter.write("active"); 	}
    jamonWriter.write("\">"); 
    // The active tab gets a name anchor instead of an href, so it is not a link; attribute values
    // use strict HTML escaping and the label uses plain HTML escaping.
    if (active)
    {
      jamonWriter.write("<a name=\""); 
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(nameservice), jamonWriter);
      jamonWriter.write("\"><strong>"); 
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(label), jamonWriter);
      jamonWriter.write("</strong></a>"); 
    }
    else
    {
      jamonWriter.write("<a href=\""); 
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(url), jamonWriter);
      jamonWriter.write("\">"); 
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(label), jamonWriter);
      jamonWriter.write("</a>"); 
    }
    jamonWriter.write("</li>\n"); 
    
  }
  private final com.wellerix.cmf.model.DbService service;
  private final com.wellerix.cmf.service.ServiceHandler hdfsSH;
  private final com.wellerix.server.web.cmf.CmfPath.Type type;
  private final String key;
  
}
