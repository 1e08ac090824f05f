/*
 * Lists the regions currently online on one server as HRegionInfo entries.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.IOException;
import java.util.List;

public interface HRegionInterface {

  List<HRegionInfo> getOnlineRegions() throws IOException;

}
