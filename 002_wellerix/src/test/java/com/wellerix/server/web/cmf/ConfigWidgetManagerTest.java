/*
 * Checks the ConfigWidgetManager widget for several HDFS parameters inside one read-only
 * transaction, which is rolled back and closed at the end. Each widget is checked for its numeric
 * or boolean type and its min and max bounds. For choice parameters, the test also checks the
 * option map returned for a given release.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;

import java.util.Map;

import org.junit.Test;

public class ConfigWidgetManagerTest extends BaseTest {

  @Test
  public void testGetWidget() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      ConfigWidgetManager manager = new ConfigWidgetManager(cmfEM, shr);
      ConfigWidgetManager.ConfigWidget widget = manager.getWidget(HdfsParams.NAMENODE_HEAPSIZE);
      assertTrue(widget.isNumeric());
      assertFalse(widget.isBoolean());
      assertEquals(widget.getMaxValue(), Long.valueOf(Long.MAX_VALUE));
      // The NameNode heap widget has an upper bound of Long.MAX_VALUE and a floor of 50 << 20,
      // which is 52428800.
      assertEquals(widget.getMinValue(), Long.valueOf(50 << 20));

      widget = manager.getWidget(HdfsParams.DFS_PERMISSIONS);
      assertFalse(widget.isNumeric());
      assertTrue(widget.isBoolean());
      assertNull(widget.getMaxValue());
      assertNull(widget.getMinValue());

      widget = manager.getWidget(HdfsParams.HADOOP_SECURITY_GROUP_MAPPING);
      assertFalse(widget.isNumeric());
      assertFalse(widget.isBoolean());
      assertNull(widget.getMaxValue());
      assertNull(widget.getMinValue());
      // A mocked service gives the context Release.NULL as its version without any stored rows.
      // That lets the option count be compared with the spec's own valid values for that release.
      DbService service = mock(DbService.class);
      ValidationContext context = ValidationContext.of(service);
      when(service.getServiceVersion()).thenReturn(Release.NULL);
      Map<String, String> validOptions = widget.getValidOptions(context);
      assertEquals(HdfsParams.HADOOP_SECURITY_GROUP_MAPPING.getValidValues(Release.NULL).size(),
          validOptions.size());

      widget = manager.getWidget(HdfsParams.ZOOKEEPER);
      assertFalse(widget.isNumeric());
      assertFalse(widget.isBoolean());
      assertNull(widget.getMaxValue());
      assertNull(widget.getMinValue());
      // The ZooKeeper widget reuses the same context and expects exactly one option.
      validOptions = widget.getValidOptions(context);
      assertEquals(validOptions.size(), 1);

      widget = manager.getWidget(HdfsParams.DFS_NAME_DIR_LIST);
      assertFalse(widget.isNumeric());
      assertFalse(widget.isBoolean());
      assertNull(widget.getMaxValue());
      assertNull(widget.getMinValue());

      widget = manager.getWidget(HdfsParams.DFS_DATA_DIR_LIST);
      assertFalse(widget.isNumeric());
      assertFalse(widget.isBoolean());
      assertNull(widget.getMaxValue());
      assertNull(widget.getMinValue());

    } finally {
      // Rolling back before close leaves nothing this test touched in the database.
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
