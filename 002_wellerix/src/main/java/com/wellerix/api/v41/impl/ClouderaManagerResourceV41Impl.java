/*
 * Extends the v32 manager resource with server-instance reads, Kerberos config retrieval and
 * several global commands. Instance lookups and keytab retrieval go to DAOs from the factory,
 * commands are issued by name through the command manager, and the Kerberos file is read straight
 * from the local filesystem of the running process.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCmServer;
import com.wellerix.api.model.ApiCmServerList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiPrincipalList;
import com.wellerix.api.v32.impl.ClouderaManagerResourceV32Impl;
import com.wellerix.api.v41.ClouderaManagerResourceV41;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation of ClouderaManagerResourceV41 API.
 */
public class ClouderaManagerResourceV41Impl extends ClouderaManagerResourceV32Impl
    implements ClouderaManagerResourceV41 {

  @SuppressWarnings("unused")
  protected ClouderaManagerResourceV41Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV41Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ApiCmServer readInstance(String instanceId) {
    return daoFactory.newCmServerManagerDao().getCmServer(instanceId);
  }

  @Override
  public ApiCmServerList readInstances() {
    return daoFactory.newCmServerManagerDao().getCmServers();
  }

  @Override
  public byte[] getKrb5Conf() {
    // The path is fixed and absolute, so the result reflects the host running this server, not any
    // cluster host.
    Path krb5ConfPath = Paths.get("/etc/krb5.conf");
    if (Files.notExists(krb5ConfPath)) {
      // A missing file yields null rather than an error; a file that exists but cannot be read
      // raises IllegalStateException below.
      return null;
    }
    try {
      return Files.readAllBytes(krb5ConfPath);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public ApiCommand migrateCmcaToDb() {
    return daoFactory.newCommandManager().issueGlobalCommand("MigrateCmcaToDb", BasicCmdArgs.of());
  }

  @RolesAllowed({"ROLE_ADMIN"})
  @Override
  public ApiCommand generateCredentialsAdhoc(ApiPrincipalList principals) {
    // Without a principal list, fall back to the regular credential generation command.
    if (principals == null) {
      return generateCredentialsCommand();
    }
    // A non-null list, even an empty one, takes this path and its principals become the command's
    // arguments.
    return daoFactory.newCommandManager()
            .issueGlobalCommand("GenerateCredentialsAdhoc", BasicCmdArgs.of(principals.getPrincipals()));
  }

  @Override
  @RolesAllowed({"ROLE_ADMIN"})
  public byte[] retrieveKeytab(ApiPrincipalList principals) {

    return daoFactory.newCmsManager().retrieveKeytab(principals);
  }

}
