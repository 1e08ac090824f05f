/*
 * Reads the source and isLib arguments once at construction and chooses on each render between a
 * depender build URL and a direct versioned script reference. In the depender case it registers
 * the script with DependerScriptManager, whose exclusion lists feed the exclude parameters of
 * later includes.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.Environment;
import com.wellerix.server.web.common.DependerScriptManager;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Writes a script tag for a source file. When a depender URL is configured,
 * the script is loaded through the depender build service, excluding what
 * has already been loaded on the page; otherwise the source is referenced
 * directly with a version parameter.
 */
public class DependerScriptImpl
 extends com.wellerix.server.web.common.include.StaticResourceImpl
 implements DependerScript.Intf
{
  
  private final String source;
  private final boolean isLib;
  
  /**
   * Read once when the class loads. A null value selects the direct-reference branch for every
   * render after that.
   */
  protected static final String CMF_DEPENDER_URL = Environment.getDependerUrl();
  
  /**
   * Applies the isLib default of false only when the caller never set it, then lets
   * StaticResourceImpl fill in its own defaults on the same object.
   */
  protected static DependerScript.ImplData __jamon_setOptionalArguments(DependerScript.ImplData p_implData)
  {
    if (!p_implData.getIsLib__IsNotDefault())
    {
      p_implData.setIsLib(false);
    }
    StaticResourceImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public DependerScriptImpl(org.jamon.TemplateManager p_templateManager,
      DependerScript.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    source = p_implData.getSource();
    isLib = p_implData.getIsLib();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    if (CMF_DEPENDER_URL != null)
    {
      // Javascript source dependency resolution is handled here
      
      jamonWriter.write("\n");
      // Both exclusion lists are read before this script is registered below, so registering it
      // does not add it to its own exclude parameters.
      String excludeLibs = DependerScriptManager.getExcludedLibs();
      String excludes = DependerScriptManager.getExcludes();
      
      String requireLibs = "", require = "";
      
      String script = DependerScriptManager.getScriptFromPath(source);
      
      // Exactly one of require and requireLibs receives the script, and the other stays empty. For
      // example, isLib=false yields require=<script> and an empty requireLibs value.
      if (isLib)
      {
        requireLibs = script;
        DependerScriptManager.addExcludeLib(requireLibs);
      }
      else
      {
        require = script;
        DependerScriptManager.addExclude(require);
      }

      jamonWriter.write("<script type=\"text/javascript\" src=\"");
      // Each value is HTML-escaped for the attribute rather than URL-encoded, so an ampersand
      // inside a value is written as &amp; and not %26.
      Escaping.HTML.write(StandardEmitter.valueOf(CMF_DEPENDER_URL), jamonWriter);
      jamonWriter.write("/build?require=");
      Escaping.HTML.write(StandardEmitter.valueOf(require), jamonWriter);
      jamonWriter.write("&requireLibs=");
      Escaping.HTML.write(StandardEmitter.valueOf(requireLibs), jamonWriter);
      jamonWriter.write("&exclude=");
      Escaping.HTML.write(StandardEmitter.valueOf(excludes), jamonWriter);
      jamonWriter.write("&excludeLibs=");
      Escaping.HTML.write(StandardEmitter.valueOf(excludeLibs), jamonWriter);
      jamonWriter.write("&excludeDeep=true\"></script>\n");
    }
    else
    {
      // No depender service, so reference the source directly
      
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"");
      Escaping.HTML.write(StandardEmitter.valueOf(source), jamonWriter);
      jamonWriter.write("?v=");
      Escaping.HTML.write(StandardEmitter.valueOf(getVersion()), jamonWriter);
      jamonWriter.write("\"></script>\n");
    }
    jamonWriter.write("\n");
  }
}
