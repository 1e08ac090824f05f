/*
 * Writes the body of the tokenized-input debug page: an optional plugin script, a stylesheet
 * include, the bound demo markup, and a script that starts the demo's client module with a
 * typeahead URL.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;

public class TokenizedInputDemoImpl
  extends DebugBaseImpl
  implements TokenizedInputDemo.Intf
{
  
  /**
   * Static because it runs inside the super(...) argument, before this object exists. It adds no
   * defaults of its own and returns the same ImplData after the parent fills its defaults.
   */
  protected static TokenizedInputDemo.ImplData __jamon_setOptionalArguments(TokenizedInputDemo.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  
  public TokenizedInputDemoImpl(org.jamon.TemplateManager p_templateManager, TokenizedInputDemo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  
  @Override
  protected void child_render_3(final Writer jamonWriter) throws IOException
  {
      // The plugin script tag is emitted only in dev mode; otherwise this body writes no separate
      // tag for it.
      if (Environment.getDevMode())
      {
        
          jamonWriter.write("\n  <script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.tokeninput.js\"></script>\n");
        
      }

    jamonWriter.write("\n\n");
    
      Css cssRenderer = new Css(getTemplateManager());
      cssRenderer.renderNoFlush(jamonWriter, "/static/cms/css/tokenInput.css");
    
    

    // The demo div starts with display:none and a visible binding of true, so it stays hidden
    // until client script applies the bindings.
    jamonWriter.write("\n\n<div id=\"tokenizeDemo\" data-bind=\"visible: true\" style=\"display: none\">\n  <div class=\"well\">\n    <input type=\"text\" data-bind=\"tokenize: tokenizeOptions, value: commaDelimited\">\n  </div>\n  <pre data-bind=\"text: commaDelimited\"></pre>\n  <ol data-bind=\"foreach: tokens\">\n    <li data-bind=\"text: $data\"></li>\n  </ol>\n  <div class=\"well\">\n    <button class=\"btn\" data-bind=\"click: add\">Add</button>\n    <button class=\"btn\" data-bind=\"click: remove\">Remove</button>\n  </div>\n</div>\n\n<script>\n  require(['cloudera/cmf/debug/tokenizedInput'], function(tokenizedInput) {\n    tokenizedInput('");
    // The URL sits inside a single-quoted JavaScript string, so it is JavaScript-escaped rather
    // than HTML-escaped.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Events.buildTypeaheadUrl(EventAttribute.ROLE) ), jamonWriter);
    jamonWriter.write("');\n  });\n</script>");
  }
  
}
