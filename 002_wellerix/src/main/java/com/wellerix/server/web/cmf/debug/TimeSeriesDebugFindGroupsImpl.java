/*
 * Supplies the body of the first debug step as a fixed form that submits to timeseriesGetGroups.
 * The context type is preset to ROLE, and up to four free-text key=value fields are provided. No
 * arguments are read beyond those the debug base layout handles.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

public class TimeSeriesDebugFindGroupsImpl
  extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.TimeSeriesDebugFindGroups.Intf
{
  protected static com.wellerix.server.web.cmf.debug.TimeSeriesDebugFindGroups.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.debug.TimeSeriesDebugFindGroups.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public TimeSeriesDebugFindGroupsImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.debug.TimeSeriesDebugFindGroups.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
  }
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // All four inputs share the name "key", so each is submitted as its own key parameter, empty
    // ones included.
    jamonWriter.write("<h1>Step 1 of 3: Find Available Time Series Groups</h1>\n<form action=\"timeseriesGetGroups\">\n<p>\nContextType:\n<input type=\"radio\" name=\"contextType\" CHECKED value=\"ROLE\" /> ROLE \n</p>\n\n<p>\nKeys (as key=value strings).  roleName=X is an example.\n<input name=\"key\" type=\"text\">\n<input name=\"key\" type=\"text\">\n<input name=\"key\" type=\"text\">\n<input name=\"key\" type=\"text\">\n</p>\n<input type=\"submit\">\n</form>\n");
  }
}
