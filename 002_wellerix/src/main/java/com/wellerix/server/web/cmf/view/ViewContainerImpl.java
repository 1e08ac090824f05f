/*
 * Writes the HTML and script that start a client-side view container: a stylesheet include, a
 * target div, a script include and an inline require call. That call builds an options object from
 * the template arguments and constructs the client ViewContainer module with it. The constructor
 * first fills in defaults for any optional argument the caller left unset, then copies every
 * argument into final fields. renderNoFlush then reads only those fields.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.common.Util;

import java.util.Map;

public class ViewContainerImpl
  extends org.jamon.AbstractTemplateImpl
  implements ViewContainer.Intf
{
  /**
   * Applies the template defaults to every optional argument whose flag is unset and returns the
   * same holder. Because the defaults go through the setters, every flag is raised afterwards.
   * Defaults are false or null, except enableEnlarging and enableExporting, which default to true.
   */
  protected static ViewContainer.ImplData __jamon_setOptionalArguments(ViewContainer.ImplData p_implData)
  {
    if(! p_implData.getEnableLoadAll__IsNotDefault())
    {
      p_implData.setEnableLoadAll(false);
    }
    if(! p_implData.getContext__IsNotDefault())
    {
      p_implData.setContext(null);
    }
    if(! p_implData.getShowDescription__IsNotDefault())
    {
      p_implData.setShowDescription(false);
    }
    if(! p_implData.getEnableEditing__IsNotDefault())
    {
      p_implData.setEnableEditing(false);
    }
    if(! p_implData.getShowFilteredStreams__IsNotDefault())
    {
      p_implData.setShowFilteredStreams(false);
    }
    if(! p_implData.getEnableResetContent__IsNotDefault())
    {
      p_implData.setEnableResetContent(false);
    }
    // Enlarging is on unless a caller explicitly passes false.
    if(! p_implData.getEnableEnlarging__IsNotDefault())
    {
      p_implData.setEnableEnlarging(true);
    }
    if(! p_implData.getEnableGridLayout__IsNotDefault())
    {
      p_implData.setEnableGridLayout(false);
    }
    if(! p_implData.getEnableRemoving__IsNotDefault())
    {
      p_implData.setEnableRemoving(false);
    }
    if(! p_implData.getEnableTriggers__IsNotDefault())
    {
      p_implData.setEnableTriggers(false);
    }
    if(! p_implData.getToggleFilteredStreamsButton__IsNotDefault())
    {
      p_implData.setToggleFilteredStreamsButton(null);
    }
    // Exporting is also on by default, so the rendered options show true unless
    // setEnableExporting(false) was called.
    if(! p_implData.getEnableExporting__IsNotDefault())
    {
      p_implData.setEnableExporting(true);
    }
    return p_implData;
  }
  private final String id;
  private final View view;
  private final boolean enableLoadAll;
  private final Map<String,String> context;
  private final boolean showDescription;
  private final boolean enableEditing;
  private final boolean showFilteredStreams;
  private final boolean enableResetContent;
  private final boolean enableEnlarging;
  private final boolean enableGridLayout;
  private final boolean enableRemoving;
  private final boolean enableTriggers;
  private final String toggleFilteredStreamsButton;
  private final boolean enableExporting;
  public ViewContainerImpl(org.jamon.TemplateManager p_templateManager, ViewContainer.ImplData p_implData)
  {
    // The defaults must be applied inside the super call, before the fields below are read,
    // otherwise unset booleans would be copied as plain false and defaults of true would be lost.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    view = p_implData.getView();
    enableLoadAll = p_implData.getEnableLoadAll();
    context = p_implData.getContext();
    showDescription = p_implData.getShowDescription();
    enableEditing = p_implData.getEnableEditing();
    showFilteredStreams = p_implData.getShowFilteredStreams();
    enableResetContent = p_implData.getEnableResetContent();
    enableEnlarging = p_implData.getEnableEnlarging();
    enableGridLayout = p_implData.getEnableGridLayout();
    enableRemoving = p_implData.getEnableRemoving();
    enableTriggers = p_implData.getEnableTriggers();
    toggleFilteredStreamsButton = p_implData.getToggleFilteredStreamsButton();
    enableExporting = p_implData.getEnableExporting();
  }
  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The chart stylesheet is written first, ahead of the container markup.
    com.wellerix.server.web.common.include.Css css = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/chart.css" );
    jamonWriter.write("\n\n");
    // With grid layout the target div is wrapped in a gridster div, and the matching close tag
    // below relies on the same flag.
    if (enableGridLayout) {
      jamonWriter.write("\n    <div class=\"gridster\">\n");
    }
    jamonWriter.write("\n\n<div id=\"");
    // The id is HTML-escaped here as an attribute value; the same id is escaped again for
    // JavaScript further down, where it builds the "#" + id selector.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\"></div>\n\n");
    if (enableGridLayout) {
      jamonWriter.write("\n    </div>\n");
    }
    jamonWriter.write("\n\n");
    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/view/ViewContainer" );
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/view/ViewContainer\", ");
    // The gridster module is loaded only when grid layout is enabled, keeping the dependency list
    // in step with the wrapper div.
    if (enableGridLayout) {
      jamonWriter.write(" \"gridster\", ");
    }
    jamonWriter.write(" \"_\" ], function(ViewContainer) {\n    jQuery(function($) {\n        var id = \"");
    // Written inside a double-quoted script string, so JavaScript escaping keeps quotes in the id
    // from ending the literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\";\n        var view = ");
    // The view is serialized to JSON and emitted with no template escaping as a bare object
    // expression; Util.escapeForJS is the only escaping applied to it.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil.valueAsString(view)) ), jamonWriter);
    jamonWriter.write(";\n        view.displayName = \"");
    // Replaces the serialized display name with the server-side one and calls getDisplayName, so
    // view must be non-null.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(view.getDisplayName()) ), jamonWriter);
    jamonWriter.write("\";\n\n        var options = {\n            container: \"#\" + id,\n            view: view,\n            ");
    // context is written only when non-null, so an unset context leaves the key out and the client
    // never receives null.
    if (context != null) {
      jamonWriter.write("\n            context: ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil.valueAsString(context)) ), jamonWriter);
      jamonWriter.write(",\n            ");
    }
    jamonWriter.write("\n            enableEditing: ");
    // Each boolean becomes a bare true or false literal; for example enableEditing left unset
    // renders as enableEditing: false.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableEditing ), jamonWriter);
    jamonWriter.write(",\n            enableRemoving: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableRemoving ), jamonWriter);
    jamonWriter.write(",\n            enableExporting: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableExporting ), jamonWriter);
    jamonWriter.write(",\n            enableEnlarging: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableEnlarging ), jamonWriter);
    jamonWriter.write(",\n            enableLoadAll: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableLoadAll ), jamonWriter);
    jamonWriter.write(",\n            enableTriggers: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableTriggers ), jamonWriter);
    jamonWriter.write(",\n            enableGridLayout: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableGridLayout ), jamonWriter);
    jamonWriter.write(",\n            showDescription: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showDescription ), jamonWriter);
    jamonWriter.write(",\n            enableResetContent: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enableResetContent ), jamonWriter);
    jamonWriter.write(",\n            toggleFilteredStreamsButton: \"");
    // Unlike the booleans, this value is placed inside quotes, so the client receives it as a
    // string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( toggleFilteredStreamsButton ), jamonWriter);
    jamonWriter.write("\",\n            showFilteredStreams: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showFilteredStreams ), jamonWriter);
    jamonWriter.write("\n        };\n        var module = new ViewContainer(options);\n    });\n});\n</script>\n");
  }
}
