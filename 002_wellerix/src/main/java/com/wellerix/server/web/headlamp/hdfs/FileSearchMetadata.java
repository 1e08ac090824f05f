/*
 * Describes one searchable file attribute for JSON output: a numeric id, a type string, the units
 * it can be expressed in, and a localized label.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class FileSearchMetadata
{
  private final String name;
  private final List<ParamUnits.ParamUnitAndScale> units;
  private final String type;
  private final String labelId;

  public FileSearchMetadata(FileSearchType searchType, String type, ParamUnits paramUnit)
  {
    // The name is the FileSearchType ordinal as text, so the third constant gives "2", and
    // reordering that enum changes every name.
    this.name = ("" + searchType.ordinal());
    this.type = type;
    // The unit list is fetched once, here, and returned as is by getUnits.
    this.units = paramUnit.getRelatedUnitsWithScales();
    // The label key is the constant's name in lower case, so a constant ABC_DEF maps to
    // label.fileSearch.abc_def.
    this.labelId = ("label.fileSearch." + searchType.name().toLowerCase());
  }

  @JsonProperty
  public String getName() {
    return this.name;
  }

  @JsonProperty
  public List<ParamUnits.ParamUnitAndScale> getUnits() {
    return this.units;
  }

  @JsonProperty
  public String getType() {
    return this.type;
  }

  @JsonProperty
  public String getLabel() {
    return I18n.t(this.labelId);
  }
}
