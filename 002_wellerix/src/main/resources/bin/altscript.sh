#!/bin/bash
#
# Prints the secret named by the first argument, e.g. "sec-0-ssl.server.keystore.keypassword",
# from the key store of the process's configuration directory ({{keystoreFileName}}, type
# {{genericKeyStoreType}}). The store's password is in HADOOP_CREDSTORE_PASSWORD.
set -e
if [ $# -ne 1 ]; then
  echo "usage: $0 <alias>" >&2
  exit 1
fi
DIR=$(cd "$(dirname "$0")" && pwd)
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
SRC=$(mktemp -d)
trap 'rm -rf "$SRC"' EXIT
cat > "$SRC/AltScript.java" <<'JAVA'
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;

public class AltScript {
  public static void main(String[] args) throws Exception {
    char[] password = System.getenv("HADOOP_CREDSTORE_PASSWORD").toCharArray();
    KeyStore ks = KeyStore.getInstance(args[1]);
    try (FileInputStream in = new FileInputStream(args[0])) {
      ks.load(in, password);
    }
    Key key = ks.getKey(args[2], password);
    if (key == null) {
      System.err.println("No secret " + args[2]);
      System.exit(1);
    }
    System.out.print(new String(key.getEncoded(), "UTF-8"));
  }
}
JAVA
"$JAVA" "$SRC/AltScript.java" "$DIR/{{keystoreFileName}}" "{{genericKeyStoreType}}" "$1"
