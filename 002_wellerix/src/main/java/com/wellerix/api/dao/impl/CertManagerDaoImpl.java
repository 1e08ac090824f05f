/*
 * Serves host certificate bundles and the configured truststore. Certificate generation requires a
 * configured generator command. A custom tar stored for the host is returned as is. Otherwise the
 * command is run through HostCertConfigurator, with the "__root__" certificate's tar when that
 * record exists. Truststore requests read the JKS file at the configured path and return it either
 * raw or converted to PEM using the configured password.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.CertManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCertificateRequest;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.node.HostCertConfigurator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertManagerDaoImpl extends ManagerDaoBase implements CertManagerDao {
  private static Logger LOG = LoggerFactory.getLogger(CertManagerDaoImpl.class);

  public CertManagerDaoImpl(final DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * Writes each alias's certificate as Base64 DER between BEGIN and END CERTIFICATE lines, with no
   * line wrapping inside the block, and returns the bytes in the platform default charset. An
   * empty keystore gives an empty array. Any failure, such as a wrong password, is wrapped in an
   * IllegalStateException.
   */
  static byte[] convertJksToPem(InputStream truststoreJksStream, String truststorePassword) {
    try {
      StringBuilder builder = new StringBuilder();
      KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(truststoreJksStream, truststorePassword.toCharArray());
      Enumeration<String> aliases = ks.aliases();
      while (aliases.hasMoreElements()) {
        Certificate cert = ks.getCertificate(aliases.nextElement());
        builder.append("-----BEGIN CERTIFICATE-----\n");
        builder.append(Base64.getEncoder().encodeToString(cert.getEncoded()));
        builder.append("\n-----END CERTIFICATE-----\n");
      }
      return builder.toString().getBytes();
    } catch (Exception e) {
      throw new IllegalStateException("Encountered exception converting truststore to PEM: ", e);
    }
  }

  @TxReadOnly
  @Override
  public byte[] generateCertificate(ApiCertificateRequest request) {
    LOG.info("Received request to generate a certificate for: " + request.getHostname());
    String command = ScmHandler.getScmConfigValue(ScmParams.HOST_CERT_GENERATOR,
        cmfEM.getScmConfigProvider());
    // The command must be set even when a custom tar exists for the host, because this check runs
    // first.
    if (StringUtils.isBlank(command)) {
      LOG.error("No host cert generator is set.");
      throw new SecurityException("Failed to generate certificate");
    }
    LOG.info("Using host certificate generator command: " + command);

    try {
      byte[] customCertTarFile =
          HostCertConfigurator.retrieveCustomCertTar(cmfEM, request.getHostname());
      // A stored custom tar takes precedence, and in that case the generator command is not run.
      if (customCertTarFile != null) {
        return customCertTarFile;
      }
      DbCertificate cmca = cmfEM.findCertificate("__root__");
      byte[] certtar = null;
      if (cmca != null) {
        certtar = cmca.getCerttar();
      }
      byte[] certTar =
          HostCertConfigurator.buildCertTar(command, request.getHostname(), true,
              request.getToken(), certtar);
      if (certTar == null) {
        LOG.error("Null certificate returned");
        throw new SecurityException("Failed to generate certificate");
      }
      return certTar;
    } catch (Exception e) {
      LOG.error("Failed to generate certificate", e);
      throw new SecurityException("Failed to generate certificate");
    }
  }

  @TxReadOnly
  @Override
  public byte[] getTruststore(String type) {
    String truststoreJks = ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PATH,
        cmfEM.getScmConfigProvider());
    // An unset path returns an empty array instead of failing, while a set path to a missing file
    // throws.
    if (StringUtils.isEmpty(truststoreJks)) {
      LOG.error("Not returning a truststore because TRUSTSTORE_PATH is not configured");
      return new byte[0];
    }

    Path truststorePath = Paths.get(truststoreJks);
    if (Files.notExists(truststorePath)) {
      throw new IllegalStateException("Configured truststore file does not exist");
    }

    // The type is matched case-insensitively. A null type matches neither branch and ends in the
    // IllegalArgumentException.
    if (StringUtils.equalsIgnoreCase(type, "JKS")) {
      try {
        return Files.readAllBytes(truststorePath);
      } catch (IOException e) {
        throw new IllegalStateException("Could not read truststore: ", e);
      }
    } else if (StringUtils.equalsIgnoreCase(type, "PEM")) {
      String truststorePassword =
          ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PASSWORD,
              cmfEM.getScmConfigProvider());
      // A missing password is treated as the empty string when loading the keystore.
      if (truststorePassword == null) {
        truststorePassword = "";
      }
      // try-with-resources closes the file stream once the conversion returns or throws.
      try (FileInputStream truststoreJksFile = new FileInputStream(truststoreJks)) {
        return convertJksToPem(truststoreJksFile, truststorePassword);
      } catch (IOException e) {
        throw new IllegalStateException("Could not read truststore: ", e);
      }
    } else {
      throw new IllegalArgumentException("Truststore type must be 'JKS' or 'PEM'");
    }
  }

  @TxReadOnly
  @Override
  public String getTruststorePassword() {
    String truststorePassword =
        ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PASSWORD, cmfEM.getScmConfigProvider());
    // Returns the empty string instead of null when no password is configured.
    return (truststorePassword != null) ? truststorePassword : "";
  }
}
