#!/usr/bin/env bash
# Gets a ticket-granting ticket for a principal from its keytab, into a credential cache file.
# Usage: gen_tgt.sh TGT_OUT PRINCIPAL KEYTAB
set -e
set -x

TGT_OUT=$1
PRINCIPAL=$2
KEYTAB=$3

kinit -c "FILE:$TGT_OUT" -k -t "$KEYTAB" "$PRINCIPAL"
chmod 600 "$TGT_OUT"
