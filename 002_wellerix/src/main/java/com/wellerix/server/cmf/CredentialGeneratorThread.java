/*
 * Runs a background loop that finds roles needing Kerberos credentials and gives each one a
 * keytab, stored as a base64 role config. On start it uses the keytab-generation and keytab-merge
 * scripts under the home bin directory if they are executable, or else copies bundled ones into
 * the working directory. Each pass reads all service ids in a read-only transaction. Then, in a
 * write transaction, it asks service and role handlers which roles need credentials, generates and
 * persists a keytab for each missing principal, and merges each role's keytabs with the merge
 * script. The static deleteCredential reverses this for one principal.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialGeneratorThread extends Thread {
  private static Logger LOG = LoggerFactory.getLogger(CredentialGeneratorThread.class);
  private static final String KEYGEN_FILE_NAME = "gen_credentials.sh";
  private static final String KEYMERGE_FILE_NAME = "merge_credentials.sh";
  /* keytab and service principal for CMF host */
  private static final String CMF_KEYTAB_FILE_NAME = "cmf.keytab";
  private static final String CMF_PRINCIPAL_FILE_NAME = "cmf.principal"; 

  private final EntityManagerFactory emf;
  private final ServiceHandlerRegistry serviceHandlerRegistry;
  /**
   * These paths are set by setupScripts, which run calls first; generateKeytab and mergeKeytabs
   * dereference them.
   */
  private File KEYGEN_FILE = null;
  private File KEYMERGE_FILE = null;
  
  public CredentialGeneratorThread(EntityManagerFactory emf, ServiceHandlerRegistry serviceHandlerRegistry) {
    super("CredentialGenerator");
    this.emf = emf;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
  }

  /**
   * Returns the security realm from settings; null means no realm is set, and a scan then does
   * nothing.
   */
  String getRealm(CmfEntityManager cmfEM) {
    return cmfEM.getSettingsDao().getSettings().getSecurityRealm();
  }

  void setupScripts() {
    File binDir = new File(new File(Environment.getHomeDir()), "bin");
    KEYGEN_FILE = new File(binDir, KEYGEN_FILE_NAME);
    // A script under the home bin directory is used only when this process may execute it;
    // otherwise the bundled copy is staged below.
    if (!KEYGEN_FILE.canExecute()) {
      KEYGEN_FILE = null;
    }
    KEYMERGE_FILE = new File(binDir, KEYMERGE_FILE_NAME);
    if (!KEYMERGE_FILE.canExecute()) {
      KEYMERGE_FILE = null;
    }
    /*
     * Fall back to the bundled scripts, staged into the working directory.
     */
    if (KEYGEN_FILE == null) {
      KEYGEN_FILE = new File(KEYGEN_FILE_NAME);
      setupScript(KEYGEN_FILE);
    }
    if (KEYMERGE_FILE == null) {
      KEYMERGE_FILE = new File(KEYMERGE_FILE_NAME);
      setupScript(KEYMERGE_FILE);
    }
  }

  /**
   * Copies the classpath resource named like scriptFile, looked up relative to this class's
   * package, into that file, then marks it owner-executable and deletes it on JVM exit. Failures
   * are logged, not thrown, so a missing resource leaves no script for generateKeytab or
   * mergeKeytabs to run.
   */
  void setupScript(File scriptFile) {
    InputStream scriptIS = getClass().getResourceAsStream(scriptFile.getName());
    OutputStream scriptOS = null;
    try {
      if (scriptIS == null) {
        throw new IOException("Could not open keygen script: " + scriptFile.getName());
      }
      scriptOS = new FileOutputStream(scriptFile);
      byte[] buf = new byte[1024];
      int len;
      while ((len = scriptIS.read(buf)) > 0) {
        scriptOS.write(buf, 0, len);
      }
      LOG.info(String.format("Temporary %s written as %s", scriptFile.getName(), scriptFile.getAbsolutePath()));
    } catch (IOException e) {
      LOG.warn("Unable to write " + scriptFile, e);
    } finally {
      try {
        if (scriptOS != null) {
          scriptOS.flush();
          scriptOS.close();
        }
        // Runs even when the copy failed, so a partly written file still becomes executable and is
        // scheduled for deletion.
        scriptFile.setExecutable(true, true);
        scriptFile.deleteOnExit();
      } catch (IOException e) {
        LOG.warn("Ignoring error on output close ", e);
      }

      try {
        if (scriptIS != null) {
          scriptIS.close();
        }
      } catch (IOException e) {
        LOG.warn("Ignoring error on input close ", e);
      }
    }
  }

  @Override
  public void run() {
    setupScripts();
    // Loops for the life of the thread: one scan, then a five-second pause. An exception from a
    // scan is logged and the next pass still runs.
    while (true) {
      try {
        scanForMissingCredentials();
        try {
          Thread.sleep(5000);
        } catch (InterruptedException ex) {
        }
      } catch (Exception e) {
        LOG.error("CredentialGenerator unexpected exception", e);
      }
    }
  }

  /**
   * Uses two transactions. The id list comes from a read-only one that is closed first, then each
   * service is reloaded in a fresh writable one, so a service deleted in between comes back null
   * and is skipped.
   */
  private void scanForMissingCredentials() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      Collection<Long> ids = Collections.<Long>emptyList();
      try {
        cmfEM.beginForRollbackAndReadonly();
        ids = cmfEM.findAllServiceIds();
      } finally {
        cmfEM.close();
      }
      cmfEM.begin();
      String realm = getRealm(cmfEM);
      // Without a realm no principal can be formed, so the scan ends here; the finally block still
      // closes the manager, with no commit.
      if (realm == null) {
        return; 
      }
      LOG.debug("Scanning credentials");
      for (long id : ids) {
        DbService service = cmfEM.findService(id);
        if (service == null) {
          // service deleted out from underneath us
          LOG.trace("service " + id + " deleted out from under us");
          continue;
        }
        ServiceHandler servHand = serviceHandlerRegistry.get(service.getServiceType());
        // A service whose handler reports no credential need is skipped whole, before any of its
        // roles is looked at.
        if (!servHand.requiresCredentials(cmfEM, service)) {
          continue;
        }
        for (RoleHandler roleHand : servHand.getRoleHandlers()) {
          for (DbRole role : service.getRolesWithType(roleHand.getRoleName())) {
            if (roleHand.requiresCredentials(cmfEM, role)) {
              // A role gets keys only once: any existing keytab config suppresses regeneration.
              if (missingKeytab(role)) {
                createKeytab(cmfEM, realm, roleHand, role);
              }
            }
          }  
        }
      }
      cmfEM.commit();
    } catch (RuntimeException e) {
      // Only runtime exceptions roll back. createKeytab logs its own IOExceptions, so one failed
      // role does not undo work for the other roles.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }
  
  /**
   * Checks for the base64 keytab config that createKeytab writes; the null default means the
   * config is absent.
   */
  boolean missingKeytab(DbRole role) {
    return role.getConfig("kerberos_keytab_b64", null) == null;
  }
  
  /**
   * Reads the whole stream as text in the platform default charset, blocking until the process
   * closes it.
   */
  private String is2String(InputStream in) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
  
    return CharStreams.toString(br);
  }

  /**
   * Prefers the run directory; any IOException there, such as a missing directory, falls back to
   * the system temp directory.
   */
  static File createTempFile(String prefix, String suffix) throws IOException {
    File runDir = new File(Environment.getRunDir());
    try {
      return File.createTempFile(prefix, suffix, runDir);
    } catch (IOException e) {
      // Couldn't create temporary file in the run directory. Just try the default location.
      return File.createTempFile(prefix, suffix);
    }
  }

  /**
   * Runs the generation script as "script <keytab path> <principal>" and returns the bytes of the
   * file it writes. A temp name is reserved and then deleted so the script can create the file
   * itself. The finally block deletes it again, so no key material stays on disk. Any IOException
   * is rewrapped with the script path.
   */
  byte[] generateKeytab(String principal) throws IOException {
    File keytabFile = null;
    try {
    keytabFile = createTempFile("cmf", ".keytab");
    
    // The keygen script creates the file itself.
    keytabFile.delete();
    
    List<String> args = new ArrayList<String>();
    args.add(KEYGEN_FILE.getAbsolutePath());
    args.add(keytabFile.getAbsolutePath());
    args.add(principal);
    ProcessBuilder pb = new ProcessBuilder(args);

    Map<String, String> localenv = pb.environment();
    // When CMF_CONF_DIR is set in the inherited environment, the script also gets this host's
    // keytab path and principal. The principal file must then exist; it is read as UTF-8 and
    // trimmed of surrounding whitespace.
    String CMF_CONF_DIR = localenv.get("CMF_CONF_DIR");
    if (CMF_CONF_DIR != null) {
      File cmfKeytabFile = new File(new File(CMF_CONF_DIR), CMF_KEYTAB_FILE_NAME);
      localenv.put("CMF_KEYTAB_FILE", cmfKeytabFile.getAbsolutePath());
      File cmfPrincipalFile = new File(CMF_CONF_DIR, CMF_PRINCIPAL_FILE_NAME);
      String cmfPrincipal = Files.toString(cmfPrincipalFile,
          Charset.forName("UTF-8")).trim();
      localenv.put("CMF_PRINCIPAL", cmfPrincipal);
    }
   
    Process p = pb.start();
    // Standard output is drained before waiting, so the script cannot block on a full pipe.
    String output = is2String(p.getInputStream());
    try {
      p.waitFor();
    } catch (InterruptedException ex) {
    
    }   
    // The script's standard output goes to the process console, not the logger.
    System.out.println(output);
    // The exit code is read after waitFor. Standard error is read only on a non-zero exit, to
    // build the message.
    int exitcode = p.exitValue();
    if (exitcode != 0) {
      throw new IOException(KEYGEN_FILE + " failed with exit code " + exitcode + 
                            " and output of <<\n" + is2String(p.getErrorStream()) + "\n>>");
    }
    
    return Files.toByteArray(keytabFile);
    } catch (IOException e) {
      throw new IOException("failed script:" + KEYGEN_FILE.getAbsolutePath() 
          + " due to:" + e.getMessage(), e);
    } finally {
      if (keytabFile != null) {
        keytabFile.delete();
      }
    }
  }
  
  /**
   * Writes each keytab to its own owner-only temp file, runs the merge script as "script <output
   * path> <input paths...>" and returns the merged file's bytes. The finally block deletes every
   * input and output temp file, even when the script fails.
   */
  byte[] mergeKeytabs(Set<byte []> keytabs) throws IOException {
    File mergedKeytabFile = null;
    // Paths are recorded before the files are written, so the finally block can delete files
    // created before a failure.
    Set<String> keytabFiles = Sets.newHashSet();
    try {
      mergedKeytabFile = createTempFile("cmf-merged-out", ".keytab");
      mergedKeytabFile.delete();
      
    List<String> args = new ArrayList<String>();
    args.add(KEYMERGE_FILE.getAbsolutePath());
    args.add(mergedKeytabFile.getAbsolutePath());
    
    
    for (byte[] kt : keytabs) {
    File ktfile = createTempFile("cmf-merged-in", ".keytab");
    keytabFiles.add(ktfile.getAbsolutePath());
    // Clearing each permission for everyone and then granting it to the owner leaves a file only
    // the owner can read or write.
    ktfile.setReadable(false);
    ktfile.setReadable(true, true);
    ktfile.setWritable(false);
    ktfile.setWritable(true, true);
    ktfile.setExecutable(false);
    
    FileOutputStream out = new FileOutputStream(ktfile.getAbsolutePath());
    out.write(kt);
    out.flush();
    out.close();
    }
    // The input paths come from a HashSet, so their order on the command line is not fixed.
    args.addAll(keytabFiles);

    ProcessBuilder pb = new ProcessBuilder(args);

    Process p = pb.start();
    // Standard output is drained and discarded so the script cannot block on a full pipe before it
    // exits.
    is2String(p.getInputStream());
    try {
      p.waitFor();
    } catch (InterruptedException ex) {
    
    }    
    int exitcode = p.exitValue();
    if (exitcode != 0) {
      throw new IOException(KEYMERGE_FILE + " failed with exit code " + exitcode + 
                            " and output of <<\n" + is2String(p.getErrorStream()) + "\n>>");
    }
    
    return Files.toByteArray(mergedKeytabFile);
    } catch (IOException e) {
      throw new IOException("failed script:" + KEYMERGE_FILE.getAbsolutePath() 
          + " due to:" + e.getMessage(), e);
    } finally {
      if (mergedKeytabFile != null) {
        mergedKeytabFile.delete();
      }
      for (String path : keytabFiles) {
        new File(path).delete();
      }
    }
    
  }

  /**
   * Each required principal pairs a config-key suffix with a name that is qualified by the realm.
   * For example, the name nn/h1 in realm R gives the principal nn/h1@R and the config value
   * nn/_HOST@R.
   */
  void createKeytab(CmfEntityManager cmfEM, String realm, RoleHandler handler, DbRole role) {
    LOG.debug("Creating credentials for " + role);
    Set<byte[]> keytabs = Sets.newHashSet();
    try {
      for (Map.Entry<String, String> e : handler.getRequiredPrincipals(role).entrySet()) {
        String principal = e.getValue() + '@' + realm;

        // An existing credential for the principal is reused, so roles that share a principal
        // share its keytab; only a new principal runs the generation script.
        DbCredential cred = cmfEM.findCredentialByPrincipal(principal);
        if (cred == null) {
          cred = new DbCredential();
          cred.setPrincipal(principal);
          cred.setKeytab(generateKeytab(principal));
          cmfEM.persistCredential(cred);
        }
        keytabs.add(cred.getKeytab());
        
        
        // Stored under kerberos_principal_ plus the map key. The value keeps only the text before
        // the first slash and puts _HOST in place of the host.
        String configKey = "kerberos_principal_" + e.getKey();
        String configValue = e.getValue().split("/")[0] + "/_HOST@" + realm;
        
        // replace if exists
        DbConfig princConfig = role.getConfig(configKey);
        if (princConfig != null) {
          princConfig.setValue(configValue);
        } else {
          princConfig = new DbConfig(role, configKey, configValue);
          role.getService().addConfig(princConfig);
        }
        // The config generation is bumped whether the config was new or updated.
        princConfig.incrementConfigGenerations();
      }
      
      // The keytab config is added only after every principal succeeds. An IOException from any
      // principal leaves the role without it, so missingKeytab reports it again on the next scan.
      String keytabBase64 = Base64.encodeBase64String(mergeKeytabs(keytabs));
      DbConfig config = new DbConfig(role, "kerberos_keytab_b64", keytabBase64);
      role.getService().addConfig(config);
    } catch (IOException e) {
      // The error is logged without its stack trace and is not rethrown, so the scan goes on to
      // the next role.
      LOG.error("unable to create credential for  role " + role.getId()
          + " on host " + role.getHost().getName() + " in realm " + realm + " due to:" + e.getMessage());
    }
    
  }
  
  /**
   * Deletes the credential and the configs that reference its principal.
   *
   * @return roles that were affected by deletion of this credential.
   */
  public static Set<DbRole> deleteCredential(CmfEntityManager cmfEM, DbCredential credential) {
    LOG.debug("Removing credential for principal:" + credential.getPrincipal());
    cmfEM.deleteCredential(credential);
    // clean all configs that referenced this
    String[] userrealm = credential.getPrincipal().split("@");
    String[] rolehostname = userrealm[0].split("/");
    String rolename = rolehostname[0];
    String hostname = rolehostname[1];
    String realm = userrealm[1];

    Set<DbRole> affectedRoles = Sets.newHashSet();
    // Rebuilds the host-independent value that createKeytab stores (nn/_HOST@R in the example) to
    // find the principal configs that use it on that host.
    String key = rolename + "/_HOST@" + realm;
    
    for (DbConfig c : cmfEM.findConfigsWithValueOnHost(key, hostname)) {
      DbService service = c.getService();
      DbRole role = c.getRole();
      affectedRoles.add(role);
      service.removeConfig(c);   
      c.incrementConfigGenerations();
      
      // The role's merged keytab also holds the deleted key, so it is removed too. missingKeytab
      // then reports the role as missing a keytab, and a scan that still finds the role in need
      // regenerates it.
      DbConfig keytabConfig = role.getConfig("kerberos_keytab_b64");
      if (keytabConfig != null) {
        service.removeConfig(keytabConfig);
      }
    }
    return affectedRoles;
  }

}
