/*
 * Writes the HTML for the CMF main page. The page has a header with action links and the product
 * name, and a sidebar with a search box and a navigation tree. It also has a content iframe named
 * cmf_content, into which the links, the search form and the tree load pages. child_render_2
 * produces the body, and the inner units supply the title and stylesheets, the body class and the
 * footer scripts for the ContentBase layout declared on Index. Dynamic values are looked up as
 * they are written, mostly as translated labels, and most are HTML-escaped before output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.VersionData;
import com.wellerix.server.web.common.ContentBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class IndexImpl
  extends ContentBaseImpl
  implements Index.Intf
{
  /**
   * Applies ContentBaseImpl's defaults for optional arguments, since Index declares none of its
   * own. Returning the same object lets the constructor do this inline, because the super call
   * must come first.
   */
  protected static Index.ImplData __jamon_setOptionalArguments(Index.ImplData p_implData)
  {
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  

  public IndexImpl(TemplateManager p_manager, Index.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
  }
  


  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    // These links target cmf_content, so import, export and settings open inside the content
    // iframe rather than replacing this page.
    jamonWriter.write("<div data-filters=\"SplitY\" style=\"width: 100%; height: 100%\">\n    <div class=\"AppHeader\">\n        <div class=\"AppLinks\">\n            <a target=\"cmf_content\" href=\"/cmf/import\">");
    





    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.import")), jamonWriter);
    


    jamonWriter.write("</a> |\n            <a target=\"cmf_content\" href=\"/cmf/export\">");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.export")), jamonWriter);
    


    jamonWriter.write("</a> |\n            <a target=\"cmf_content\" href=\"/cmf/settings\">");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.settings")), jamonWriter);
    


    // Help and support open in a new window. Their hrefs come from CmfPath and are HTML-escaped
    // because they sit inside a quoted attribute.
    jamonWriter.write("</a> |\n            <a target=\"_blank\" target=\"_blank\" href=\"");
    



    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.getUserGuide()), jamonWriter);
    


    jamonWriter.write("\">");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.help")), jamonWriter);
    


    jamonWriter.write("</a> |\n            <a target=\"_blank\" target=\"_blank\" href=\"");
    



    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.getSupportLink()), jamonWriter);
    


    jamonWriter.write("\">");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.support")), jamonWriter);
    


    // Logout has no target, so it replaces the whole page.
    jamonWriter.write("</a> |\n            <a href=\"/j_spring_security_logout\">");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.logout")), jamonWriter);
    


    jamonWriter.write("</a>\n        </div>\n        <h1>\n            <img class=\"logo\" src=\"/static/cms/img/cloudera.png\" />\n             ");
    




    // Same translated product name as the page title written by the extraheader unit.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t(com.wellerix.cmf.ProductState.getNameId())), jamonWriter);
    


    // The search form submits its q field to /cmf/search and shows the results in the content
    // iframe.
    jamonWriter.write("\n        </h1>\n    </div>\n    <div data-pane=\"expand\">\n        <div data-filters=\"SplitX\">\n            <div class=\"Sidebar leading\" data-pane=\"resize\">\n                <div class=\"SplitY\">\n                    <div class=\"BasicSearch\">\n                        <form data-filters=\"SubmitSearchOnChange\" target=\"cmf_content\" action=\"/cmf/search\">\n                            <input type=search name=\"q\" placeholder=\"");
    






    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.search")), jamonWriter);
    


    // The conditional comment shows the tree only to IE 8 and later or to non-IE browsers. Older
    // IE gets only the plain link written at the end.
    jamonWriter.write("\">\n                        </form>\n                    </div>\n                    <div data-pane=\"expand\">\n                        <!--[if (gte IE 8)|!(IE)]><!-->\n                        <div data-filters=\"NavTree\"\n                            data-target=\"cmf_content\"\n                            data-path-key=\"path\"\n                            data-default-path=\"");
    












    // With data-path-key "path", the tree reads each item's path field from nav.json. This
    // services path is the one used by default.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.SERVICES)), jamonWriter);
    


    jamonWriter.write("\"\n                            data-path-change-event=\"cmf_resource_path\"\n                            data-reload-event=\"cmf_nav_change\"\n                            data-store='{\"url\":\"/cmf/nav.json\", \"query\":{\"id\":\"cluster\"}}'\n                        >\n                            <img src=\"/static/cms/icons/spinner.gif\" width=\"16\" height=\"16\" alt=\"\"> ");
    









    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.loadingNavTree")), jamonWriter);
    


    // The {text}, {type} and {name} placeholders match keys in the nav.json items. Entries like
    // add-service carry text, while the other nodes carry name and usually type.
    jamonWriter.write("&hellip;\n                            <script type=\"text/html\" name=\"itemTemplate\">\n                                <span class=\"cmfNavItem\">\n                                    <u>{text}</u>\n                                    <span>{type}</span> <span>{name}</span>\n                                </span>\n                            </script>\n                        </div>\n                        <!--<![endif]-->\n                        <div class=\"LegalText\">\n                            Version ");
    











    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(VersionData.getVersionLongIfSnapshot()), jamonWriter);
    


    jamonWriter.write("<br/>\n                            ");
    





    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.copyRightFooter")), jamonWriter);
    


    // The iframe starts blank. Its child content, a notice and a link to the services page, shows
    // only in browsers that do not render iframes.
    jamonWriter.write("\n                        </div>\n                    </div>\n                </div>\n            </div>\n            <div data-pane=\"expand\">\n                <!--[if (gte IE 8)|!(IE)]><!-->\n                <iframe class=\"Fill\" src=\"about:blank\" data-history=\"proxy\" id=\"cmf_content\" name=\"cmf_content\" frameborder=\"0\" scrolling=\"auto\">\n                    ");
    












    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.browserNotSupported")), jamonWriter);
    


    jamonWriter.write("\n                    <h2><a href=\"");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.SERVICES)), jamonWriter);
    


    jamonWriter.write("\">");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.services")), jamonWriter);
    


    // Browsers older than IE 8 see only this link to the services page, in place of the tree and
    // the iframe.
    jamonWriter.write("</a></h2>\n                </iframe>\n                <!--<![endif]-->\n                <!--[if lt IE 8]>\n                <h2><a href=\"");
    







    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.SERVICES)), jamonWriter);
    


    jamonWriter.write("\">");
    




    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.services")), jamonWriter);
    


    jamonWriter.write("</a></h2>\n                <![endif]-->\n            </div>\n        </div>\n    </div>\n</div>\n\n");
  }
  





  protected void __jamon_innerUnit__extraheader(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<title>");
    





    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t(com.wellerix.cmf.ProductState.getNameId())), jamonWriter);
    


    jamonWriter.write("</title>\n    ");
    




    __jamon_innerUnit__cmfCSS(jamonWriter);
    


    // If the page is loaded inside a frame, the script moves the top window to it. This keeps the
    // shell from ending up nested, for example inside its own cmf_content iframe.
    jamonWriter.write("\n    \n    <script> if (top != this) top.location = this.location </script>\n");
  }
  





  protected void __jamon_innerUnit__bodyclass(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("CMF Fill");
  }
  






  protected void __jamon_innerUnit__extrafooter(Writer jamonWriter)
    throws IOException
  {
    // The scripts come after the page content, through the cmfJS unit.
    __jamon_innerUnit__cmfJS(jamonWriter);
    jamonWriter.write("\n");
  }
}
