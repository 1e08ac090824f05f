#!/usr/bin/env bash
# Creates the Active Directory account of a principal and writes a keytab of its password.
# Usage: gen_credentials_ad.sh KEYTAB_OUT PRINCIPAL MAX_RENEW_LIFE
# Environment: AD_SERVER and LDAPS_PORT, DOMAIN (the organizational unit of the accounts),
# ACC_PREFIX (of the account names), PASSWORD (of the new account), USER_ACCOUNT_CONTROL,
# SUPPORTED_ENC_TYPES (only when the encryption types of the account are set), ENC_TYPES (of the
# keytab), AD_DELETE_ON_REGENERATE, and the admin: CMF_PRINCIPAL with its keytab CMF_KEYTAB_FILE,
# or with its password SIMPLE_AUTH_PASSWORD_KEY when USE_SIMPLE_AUTH is true.
# The maximum renewable life is a domain policy in Active Directory and is not set per account.
set -e

KEYTAB_OUT=$1
PRINC=$2
PRINC_NAME=${PRINC%@*}
URI="ldaps://$AD_SERVER:$LDAPS_PORT"

# Account names (sAMAccountName) have at most 20 characters: the prefix and a hash of the principal.
HASH=$(printf '%s' "$PRINC" | md5sum | cut -c1-16)
ACCOUNT="${ACC_PREFIX}${HASH}"
ACCOUNT=${ACCOUNT:0:20}
DN="CN=$ACCOUNT,$DOMAIN"

WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT
chmod 700 "$WORK"
export KRB5CCNAME="FILE:$WORK/ccache"

if [ "$USE_SIMPLE_AUTH" = "true" ]; then
  printf '%s' "$SIMPLE_AUTH_PASSWORD_KEY" > "$WORK/bindpw"
  BIND=(-x -D "$CMF_PRINCIPAL" -y "$WORK/bindpw")
else
  kinit -k -t "$CMF_KEYTAB_FILE" "$CMF_PRINCIPAL"
  BIND=(-Y GSSAPI)
fi

if [ "$AD_DELETE_ON_REGENERATE" = "true" ]; then
  ldapdelete -H "$URI" "${BIND[@]}" "$DN" || true
fi

PWD_B64=$(printf '"%s"' "$PASSWORD" | iconv -f UTF-8 -t UTF-16LE | base64 -w0)
{
  echo "dn: $DN"
  echo "changetype: add"
  echo "objectClass: top"
  echo "objectClass: person"
  echo "objectClass: organizationalPerson"
  echo "objectClass: user"
  echo "sAMAccountName: $ACCOUNT"
  echo "userPrincipalName: $PRINC"
  if [[ "$PRINC_NAME" == */* ]]; then
    echo "servicePrincipalName: $PRINC_NAME"
  fi
  echo "unicodePwd:: $PWD_B64"
  echo "userAccountControl: $USER_ACCOUNT_CONTROL"
  if [ -n "$SUPPORTED_ENC_TYPES" ]; then
    echo "msDS-SupportedEncryptionTypes: $SUPPORTED_ENC_TYPES"
  fi
} > "$WORK/account.ldif"
ldapmodify -H "$URI" "${BIND[@]}" -f "$WORK/account.ldif"

# A new account's keys have version 1.
IFS=', ' read -a ENC_ARR <<< "$ENC_TYPES"
{
  for ENC in "${ENC_ARR[@]}"; do
    echo "addent -password -p $PRINC -k 1 -e $ENC"
    echo "$PASSWORD"
  done
  echo "wkt $KEYTAB_OUT"
} | ktutil > /dev/null
chmod 600 "$KEYTAB_OUT"
