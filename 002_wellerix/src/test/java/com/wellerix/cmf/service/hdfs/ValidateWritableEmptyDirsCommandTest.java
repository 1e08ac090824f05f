/*
 * Checks that ValidateWritableEmptyDirsCommand turns a role's configured directory parameters into
 * a process. The process arguments are expected to be the command name plus the first argument,
 * while the directories go space-separated into the VALIDATE_DIRS environment variable. Each test
 * calls setup with one or more parameter specs, which mocks the role handler, service handler,
 * role and host and returns the command. makeProcess then runs against the shared role field, so
 * setup must come first.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec.PrefixAndPath;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;

public class ValidateWritableEmptyDirsCommandTest {

  /**
   * Replaced on every setup call and passed to makeProcess, so it always belongs to the most
   * recently built command.
   */
  private DbRole role;

  public ValidateWritableEmptyDirsCommand setup(ParamSpec<?> pathPS, ParamSpec<?>... additionalPathPS) {
    BaseHdfsRoleHandler rh = mock(BaseHdfsRoleHandler.class);
    HdfsServiceHandler sh = mock(HdfsServiceHandler.class);
    when(sh.getServiceVersion()).thenReturn(4L);
    when(rh.getServiceHandler()).thenReturn(sh);
    role = mock(DbRole.class);
    DbHost host = mock(DbHost.class);
    when(role.getHost()).thenReturn(host);
    Map<String, Object> confData = Maps.newHashMap();
    // Two plain directories; the expected VALIDATE_DIRS strings in the tests are built from these
    // values.
    confData.put(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
        ImmutableList.<Object>of("/foo", "/dfs/foo"));
    // Prefixed entries: the tests expect only the path part to appear, so "[SSD]" never reaches
    // VALIDATE_DIRS.
    confData.put(HdfsParams.DFS_DATA_DIR_LIST.getTemplateName(),
        ImmutableList.<Object>of(
        new PrefixAndPath("", "/a"),
        new PrefixAndPath("[SSD]", "/dfs/b")));
    confData.put(HdfsParams.HDFS_PROCESS_USER_NAME.getTemplateName(), "hdfs");
    confData.put(HdfsParams.HDFS_PROCESS_GROUP_NAME.getTemplateName(), "hdfs");
    when(rh.prepareConfiguration(role)).thenReturn(confData);
    // Empty host config map
    Map<String, String> configMap = ImmutableMap.of();
    when(host.getConfigsMap()).thenReturn(configMap);
    return new ValidateWritableEmptyDirsCommand(rh,
        mock(ServiceDataProvider.class), pathPS, additionalPathPS);
  }

  @Test
  public void testWithSubpath() {
    ValidateWritableEmptyDirsCommand cmd = setup(HdfsParams.DFS_NAME_DIR_LIST);
    DbProcess p = cmd.makeProcess(role, ImmutableList.of("true", "bar"));
    // The subpath "bar" is absent from the expected argument list; only the first argument follows
    // the command name.
    assertEquals(ImmutableList.of("validate-writable-empty-dirs", "true"),
        p.getArgumentsAsList());
    // With subpath "bar", each directory gets "/bar" appended, so "/foo" becomes "/foo/bar".
    assertEquals("/foo/bar" + " " + "/dfs/foo/bar",
        p.getEnvironment().get("VALIDATE_DIRS"));
  }

  @Test
  public void testWithoutSubpath() {
    ValidateWritableEmptyDirsCommand cmd = setup(HdfsParams.DFS_NAME_DIR_LIST);
    DbProcess p = cmd.makeProcess(role, ImmutableList.of("false"));
    assertEquals(ImmutableList.of("validate-writable-empty-dirs", "false"),
        p.getArgumentsAsList());
    // Without a subpath, the directories are expected exactly as configured.
    assertEquals("/foo" + " " + "/dfs/foo",
        p.getEnvironment().get("VALIDATE_DIRS"));
  }

  @Test
  public void testWithPrefixedPathList() {
    ValidateWritableEmptyDirsCommand cmd = setup(HdfsParams.DFS_DATA_DIR_LIST);
    DbProcess p = cmd.makeProcess(role, ImmutableList.of("true", "bar"));
    assertEquals(ImmutableList.of("validate-writable-empty-dirs", "true"),
        p.getArgumentsAsList());
    assertEquals("/a/bar" + " " + "/dfs/b/bar",
        p.getEnvironment().get("VALIDATE_DIRS"));
  }

  @Test
  public void testWithMultipleParamSpecs() {
    ValidateWritableEmptyDirsCommand cmd = setup(HdfsParams.DFS_NAME_DIR_LIST, HdfsParams.DFS_DATA_DIR_LIST);
    DbProcess p = cmd.makeProcess(role, ImmutableList.of("false"));
    assertEquals(ImmutableList.of("validate-writable-empty-dirs", "false"),
        p.getArgumentsAsList());
    // Directories from each spec are joined in the order the specs were passed: name dirs first,
    // then data dirs.
    assertEquals("/foo" + " " + "/dfs/foo" + " " + "/a" + " " + "/dfs/b",
        p.getEnvironment().get("VALIDATE_DIRS"));

    // DFS_JOURNALNODE_EDITS_DIR has no entry in confData.
    cmd = setup(HdfsParams.DFS_NAME_DIR_LIST, HdfsParams.DFS_JOURNALNODE_EDITS_DIR);
    p = cmd.makeProcess(role, ImmutableList.of("false"));
    assertEquals(ImmutableList.of("validate-writable-empty-dirs", "false"),
      p.getArgumentsAsList());
    // The spec with no configured value adds nothing, not even an extra separator.
    assertEquals("/foo" + " " + "/dfs/foo",
      p.getEnvironment().get("VALIDATE_DIRS"));
  }

}
