/*
 * Tests the v41 control-plane REST resource through the shared root proxy. The read tests persist
 * control-plane rows in their own committed transaction, read them back through the resource, and
 * compare each field with the stored entity. Afterwards they delete the rows in a fresh
 * transaction. The generate tests submit argument objects and look up the returned command id
 * through the commands resource to confirm the command is still active. All tests share one
 * database, so each test removes the rows it created before finishing.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiControlPlaneList;
import com.wellerix.api.model.ApiGenerateCopyDockerArgs;
import com.wellerix.api.model.ApiGenerateExternalVaultSetupArgs;
import com.wellerix.api.v41.RootResourceV41;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Iterables;

import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class ControlPlanesResourceV41Test extends ApiBaseTest {
  /**
   * Built once when the class loads and shared by every test, so tests must not rely on per-test
   * proxy state.
   */
  public static final RootResourceV41 root =
      getRootProxy().getRootV41();

  @Test
  public void testReadControlPlanes() {
    // Rows are committed and the manager closed before the resource is called, so the API reads
    // committed data rather than this open transaction.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbControlPlane dbControlPlane1 = om.createControlPlane(cmfEM, "cloudera-dev", "example.domain.com", "foo", "Openshift", "1.0.0", "somejson", "someyaml");
    DbControlPlane dbControlPlane2 = om.createControlPlane(cmfEM, "cloudera-int", "example.domain.com", "bar", "Openshift", "1.1.0", "somejson", "someyaml");
    cmfEM.commit();
    cmfEM.close();
    // The size check of 2 holds only if no other control planes exist, which is why every test
    // here deletes the rows it creates.
    ApiControlPlaneList apiControlPlanes = root.getControlPlanesResource().getControlPlanes();
    assertEquals(apiControlPlanes.getControlPlaneList().size(), 2);
    // getOnlyElement throws unless exactly one returned plane has this namespace, so a missing or
    // duplicated row fails the test here.
    ApiControlPlane controlPlane1 =  Iterables.getOnlyElement(apiControlPlanes.getControlPlaneList()
        .stream()
        .filter(cp -> cp.getNamespace().equals("cloudera-dev"))
        .collect(Collectors.toSet()));
    ApiControlPlane controlPlane2 =  Iterables.getOnlyElement(apiControlPlanes.getControlPlaneList()
        .stream()
        .filter(cp -> cp.getNamespace().equals("cloudera-int"))
        .collect(Collectors.toSet()));
    assertEquals(dbControlPlane1.getDnsSuffix(), controlPlane1.getDnsSuffix());
    assertEquals(dbControlPlane2.getDnsSuffix(), controlPlane2.getDnsSuffix());
    assertEquals(dbControlPlane1.getUuid(), controlPlane1.getUuid());
    assertEquals(dbControlPlane2.getUuid(), controlPlane2.getUuid());
    assertEquals(dbControlPlane1.getRemoteRepoUrl(), controlPlane1.getRemoteRepoUrl());
    assertEquals(dbControlPlane2.getRemoteRepoUrl(), controlPlane2.getRemoteRepoUrl());
    // The entity field k8Type is exposed in the API model as kubernetesType.
    assertEquals(dbControlPlane1.getK8Type(), controlPlane1.getKubernetesType());
    assertEquals(dbControlPlane2.getK8Type(), controlPlane2.getKubernetesType());
    assertEquals(dbControlPlane1.getVersion(), controlPlane1.getVersion());
    assertEquals(dbControlPlane2.getVersion(), controlPlane2.getVersion());
    assertEquals(dbControlPlane1.getManifest(), controlPlane1.getManifest());
    assertEquals(dbControlPlane2.getManifest(), controlPlane2.getManifest());
    assertEquals(dbControlPlane1.getValuesYaml(), controlPlane1.getValuesYaml());
    assertEquals(dbControlPlane2.getValuesYaml(), controlPlane2.getValuesYaml());
    // The earlier manager is closed, so cleanup needs a new one and its own committed transaction.
    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    om.deleteControlPlane(cmfEM, dbControlPlane1.getId());
    om.deleteControlPlane(cmfEM, dbControlPlane2.getId());
    cmfEM.commit();
    cmfEM.close();
  }

  @Test
  public void testReadControlPlaneByUuid() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbControlPlane dbControlPlane1 = om.createControlPlane(cmfEM, "cloudera-dev", "example.domain.com", "foo", "Openshift", "1.0.0", "somejson", "someYaml");
    // A second row is seeded so the lookup by UUID must choose the right plane, not merely return
    // the only one.
    DbControlPlane dbControlPlane2 = om.createControlPlane(cmfEM, "cloudera-int", "example.domain.com", "bar", "Openshift", "1.1.0", "somejson", "someYaml");
    cmfEM.commit();
    cmfEM.close();
    ApiControlPlane apiControlPlane = root.getControlPlanesResource().readControlPlaneByUuid(
        dbControlPlane1.getUuid());
    assertEquals(dbControlPlane1.getUuid(), apiControlPlane.getUuid());
    assertEquals(dbControlPlane1.getNamespace(), apiControlPlane.getNamespace());
    assertEquals(dbControlPlane1.getDnsSuffix(), apiControlPlane.getDnsSuffix());
    assertEquals(dbControlPlane1.getUuid(), apiControlPlane.getUuid());
    assertEquals(dbControlPlane1.getRemoteRepoUrl(), apiControlPlane.getRemoteRepoUrl());
    assertEquals(dbControlPlane1.getK8Type(), apiControlPlane.getKubernetesType());
    assertEquals(dbControlPlane1.getVersion(), apiControlPlane.getVersion());
    assertEquals(dbControlPlane1.getManifest(), apiControlPlane.getManifest());
    assertEquals(dbControlPlane1.getValuesYaml(), apiControlPlane.getValuesYaml());
    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    om.deleteControlPlane(cmfEM, dbControlPlane1.getId());
    om.deleteControlPlane(cmfEM, dbControlPlane2.getId());
    cmfEM.commit();
    cmfEM.close();
  }

  @Test
  public void testGenerateCopyDocker() {
    ApiGenerateCopyDockerArgs apiArgs = new ApiGenerateCopyDockerArgs();
    apiArgs.setRemoteRepoUrl("archive.vendor.example/cdp-private");
    apiArgs.setDockerRegistry("test.example.com");
    // The first request carries no control-plane UUID, so this covers the path where the command
    // is generated without a linked plane.
    Long commandId = root.getControlPlanesResource().generateCopyDocker(apiArgs).getId();
    ApiCommand runningCommand = root.getCommandsResource().readCommand(commandId);
    // readCommand returns the command's current state; isActive being true means it had not
    // finished when read.
    assertEquals(true, runningCommand.isActive());
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbControlPlane cp = om.createControlPlane(cmfEM, "cloudera-dev", "example.domain.com", "foo", "Openshift", "1.0.0", "somejson", "someYaml");
    cmfEM.commit();
    cmfEM.close();

    // The same arguments are reused, now pointing at a persisted plane, so this call covers the
    // path with a valid UUID.
    apiArgs.setControlPlaneUuid(cp.getUuid());
    commandId = root.getControlPlanesResource().generateCopyDocker(apiArgs).getId();
    runningCommand = root.getCommandsResource().readCommand(commandId);
    assertEquals(true, runningCommand.isActive());
    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    om.deleteControlPlane(cmfEM, cp.getId());
    cmfEM.commit();
    cmfEM.close();
  }

  /**
   * The UUID "foo" matches no persisted plane, and the resource must reject it with
   * BadRequestException instead of starting a command.
   */
  @Test(expected = BadRequestException.class)
  public void testGenerateCopyDockerInvalidControlPlane() {
    ApiGenerateCopyDockerArgs apiArgs = new ApiGenerateCopyDockerArgs();
    apiArgs.setRemoteRepoUrl("archive.vendor.example/cdp-private");
    apiArgs.setDockerRegistry("test.example.com");
    apiArgs.setControlPlaneUuid("foo");
    root.getControlPlanesResource().generateCopyDocker(apiArgs);
  }

  @Test
  public void testGenerateVaultSetup() {
    ApiGenerateExternalVaultSetupArgs apiArgs = new ApiGenerateExternalVaultSetupArgs();
    apiArgs.setRemoteRepoUrl("archive.vendor.example/cdp-private");
    apiArgs.setNamespace("test-cdp");
    // Only the repository URL and namespace are set, and the resulting command must be active when
    // read back.
    Long commandId = root.getControlPlanesResource().generateExternalVaultSetup(apiArgs).getId();
    ApiCommand runningCommand = root.getCommandsResource().readCommand(commandId);
    assertEquals(true, runningCommand.isActive());
  }
}
