package com.wellerix.server.web.cmf;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.server.cmf.node.ResourceFile;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoDiscovery {
    private static final Logger LOG = LoggerFactory.getLogger(RepoDiscovery.class);

    /**
    * Runs the bundled repo discovery script through bash.
    *
    * @return the trimmed script output, or null if it is empty or the script could not be run
    */
    public static String getCMServerRepo() {
        // The script is fed to bash on standard input rather than run as a file, so it does not
        // need to be executable.
        ResourceFile resourceFile = new ResourceFile("scm_getcm_repo.sh");
        try {
            InputStream is = resourceFile.getInputStream();
            CommandRunner.CommandResult result = CommandRunner.run(
                    ImmutableList.of("/bin/bash"), is);
            // The script's stderr is always logged at info level, even when the run succeeds.
            LOG.info(result.stderr);
            // Returns null rather than an empty string when the output is blank.
            return StringUtils.trimToNull(result.stdout);
        } catch (IOException e) {
        }
        return null;
    }

}
