/*
 * Uploads a result data file to a fixed SFTP server, followed by a .commit file carrying the data
 * file's hexadecimal hash. call connects over SSH with a 10-second connect timeout and checks the
 * server's host key against a built-in RSA key. It then authenticates anonymously with no
 * credentials and uploads both files into the drop directory through one SFTP session. The port
 * depends on the free flag given at construction: 4022 when set, 22 otherwise.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.HandlerUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.Response;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPException;
import net.schmizz.sshj.sftp.SFTPFileTransfer;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthNone;
import net.schmizz.sshj.xfer.LocalSourceFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ships data to the COPS server.
 */
class PhoneHomeCallable implements Callable<Void> {

  public static final String COPS_HOSTNAME;
  static {
    // Read once when the class loads, so changing the system property afterwards has no effect on
    // the host used.
    COPS_HOSTNAME = System.getProperty(
        "com.wellerix.cmf.command.datacollection.COPS_HOST", "upload.vendor.example");
  }
  private static final String COPS_USER = "anonymous";
  private static final String COPS_DIR = "drop";
  private static final int SSH_TIMEOUT_IN_MILLIS = 10000;
  private static final int FREE_PORT = 4022;
  private static final int ENTERPRISE_PORT = 22;

  private static final Logger LOG = LoggerFactory.getLogger(PhoneHomeCallable.class);

  private String filename;
  private File resultDataFile;
  private boolean free;
  private int port;
  /**
   * Set when a socket timeout escapes the try block; the finally block then skips closing the
   * clients.
   */
  private boolean socketTimedOut = false;

    PhoneHomeCallable(String filename, File resultDataFile, boolean free) {
      this.filename = filename;
      this.resultDataFile = resultDataFile;
      this.free = free;
      this.port = free ? FREE_PORT : ENTERPRISE_PORT;
    }

    @Override
    public Void call() throws Exception {
      SSHClient sshClient = null;
      SFTPClient sftpClient = null;
      try {
        sshClient = new SSHClient();
        sshClient.setConnectTimeout(SSH_TIMEOUT_IN_MILLIS);
        sshClient.addHostKeyVerifier(new CopsVerifier());
        // CopsVerifier runs during connect, so a mismatched host key fails here before any
        // authentication is attempted.
        sshClient.connect(COPS_HOSTNAME, port);
        try {
          // AuthNone sends no credentials; a rejection is rethrown with the hostname in its
          // message, keeping the original exception as the cause.
          sshClient.auth(COPS_USER, new AuthMethod[]{new AuthNone()});
        } catch(UserAuthException uae) {
          throw new UserAuthException("Anonymous SFTP authentication to " +
              COPS_HOSTNAME + " failed.", uae);
        }
        sftpClient = sshClient.newSFTPClient();
        SFTPFileTransfer sftpFileTransfer = sftpClient.getFileTransfer();

        // send the data file
        HandlerUtil.HashedCustomNameFileSystemFile sourceFile =
            new HandlerUtil.HashedCustomNameFileSystemFile(
                resultDataFile, filename);
        // The data file is sent first, and its hash is read from the same source object only after
        // this upload, so the commit file always follows it.
        uploadFile(sftpFileTransfer, sourceFile);

        // send the commit file holding the data file's hash
        byte[] hash = sourceFile.getHexadecimalHash();
        // Without a hash only the data file is sent, and call still returns normally after logging
        // the error.
        if (hash != null) {
          // Named after the data file plus .commit, e.g. bundle.zip becomes bundle.zip.commit,
          // with the hash bytes as its content.
          HandlerUtil.ByteArrayFile commitFile =
              new HandlerUtil.ByteArrayFile(filename + ".commit", hash);
          uploadFile(sftpFileTransfer, commitFile);
        } else {
          LOG.error("Could not retrieve hash for file being sent over.");
        }
      } catch(SocketTimeoutException ste) {
        // Records the timeout before rethrowing so the finally block can see it.
        socketTimedOut = true;
        throw ste;
      } finally {
        try {
          // An IOException from closing is only logged, so it cannot replace an exception already
          // thrown from the try block.
          if (!socketTimedOut) {
            if (sshClient != null) {
              sshClient.close();
            }
            if (sftpClient != null) {
              sftpClient.close();
            }
          }
        } catch(IOException ie) {
          LOG.warn("IOException while close ssh/sftp client.", ie);
        }
      }
      return null;
    }

    private void uploadFile(SFTPFileTransfer sftpFileTransfer,
        LocalSourceFile file) throws IOException {
      try {
        // Uploads into the remote drop directory; errors other than the tolerated status reach
        // call's caller.
        sftpFileTransfer.upload(file, COPS_DIR);
      } catch(SFTPException sftpe) {
        // a NO_SUCH_FILE status is tolerated; any other SFTP error is rethrown
        if (sftpe.getStatusCode() != Response.StatusCode.NO_SUCH_FILE) {
          throw sftpe;
        }
      }
    }

    /**
     * Accepts the server only if its key equals an RSA public key built from the fixed modulus and
     * exponent below.
     */
    private final class CopsVerifier implements HostKeyVerifier {
      // This should match the COPS server's public key.
      // modulus and exponent from running:
      // $ ssh-keygen -f id_rsa.pub -e -m pem | openssl rsa -noout -text

      private static final String MODULUS =
          "27274412719809882244773746276702109123448970574194725500579455559376549294530602028456409086472009774377452804229653876373759918273126661398997743379519363832064262493548653867518369498845308530850620279078879451849111271886569719015648869062513451576896242872379267752646489925488644774413381174053959037989889975976232777696403769360818292056078689954841989333377254925877521194777531786798255802066699320589710985690148091199817200441823858572372530275929989553299067582886434221905845641490686325424689739575093927760670233709565129936338532836620752412783542762160156889804590131658296627214974554687779975199433";
      private static final String EXPONENT = "35";

      @Override
      public boolean verify(String hostname, int port, PublicKey key) {
        // Verify the server's key against the hardcoded COPS key.
        PublicKey hardCodedCopsKey;
        try {
          // The expected key is rebuilt on every verify call by parsing the decimal strings into
          // BigIntegers for the RSA spec.
          RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(MODULUS), new BigInteger(EXPONENT));
          KeyFactory factory = KeyFactory.getInstance("RSA");
          hardCodedCopsKey = factory.generatePublic(spec);
        } catch (GeneralSecurityException gse) {
          LOG.error("Exception creating COPS key: ", gse);
          // A failure to build the expected key rejects the server rather than letting the
          // connection proceed.
          return false;
        }
        // A key of another algorithm or another value fails the equality check and is logged with
        // the host and port.
        if (!hardCodedCopsKey.equals(key)) {
          LOG.warn("Failure verifying COPS server " + hostname + ":" + port + " key: " + key.toString());
          return false;
        }
        return true;
      }

      @Override
      public List<String> findExistingAlgorithms(String hostname, int port) {
        // No host key is stored for the server, so no key algorithm is preferred.
        return Collections.emptyList();
      }
    }
}
