#!/usr/bin/env python
#
# Fencing method of the HDFS failover controller: "shell(./cloudera_manager_agent_fencer.py)".
# The controller runs it when the NameNode it fails over from may still be running. It exports
# its configuration as environment variables ("." turned into "_") and names the NameNode to fence
# in target_namenodeid. The script asks the agent on that NameNode's host to stop the process, at
# the URL "dfs.ha.fencing.cloudera_manager_agent.url.<namenode id>", proving itself with the
# secret key in cloudera_manager_agent_fencer_secret_key.txt. Exit status 0 means fenced.
import os
import sys

try:
  from urllib.request import Request, urlopen
except ImportError:
  from urllib2 import Request, urlopen

SECRET_KEY_FILE = "cloudera_manager_agent_fencer_secret_key.txt"
URL_PREFIX = "dfs_ha_fencing_cloudera_manager_agent_url_"


def main():
  nn_id = os.environ.get("target_namenodeid")
  if not nn_id:
    sys.stderr.write("No target_namenodeid in the environment\n")
    return 1
  url = os.environ.get(URL_PREFIX + nn_id)
  if not url:
    sys.stderr.write("No agent fencing URL for NameNode %s\n" % nn_id)
    return 1
  here = os.path.dirname(os.path.abspath(__file__))
  try:
    with open(os.path.join(here, SECRET_KEY_FILE)) as f:
      secret = f.read().strip()
  except IOError:
    secret = ""
  request = Request(url)
  if secret:
    request.add_header("X-Fencing-Secret-Key", secret)
  try:
    response = urlopen(request, timeout=60)
    body = response.read()
    code = response.getcode()
  except Exception as e:
    sys.stderr.write("Fencing NameNode %s through %s failed: %s\n" % (nn_id, url, e))
    return 1
  if code != 200:
    sys.stderr.write("Agent answered %d: %s\n" % (code, body))
    return 1
  sys.stdout.write("Fenced NameNode %s\n" % nn_id)
  return 0


if __name__ == "__main__":
  sys.exit(main())
