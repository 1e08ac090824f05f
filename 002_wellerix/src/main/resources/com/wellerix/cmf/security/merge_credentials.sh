#!/usr/bin/env bash
# Merges keytabs into one, keeping the order of the inputs.
# Usage: merge_credentials.sh KEYTAB_OUT KEYTAB_IN...
set -e
set -x

KEYTAB_OUT=$1
shift

{
  for IN in "$@"; do
    echo "rkt $IN"
  done
  echo "wkt $KEYTAB_OUT"
} | ktutil
chmod 600 "$KEYTAB_OUT"
