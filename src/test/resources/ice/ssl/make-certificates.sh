#!/usr/bin/env bash
# Makes the test certificates with keytool: ca.cer (the test CA), peers.p12 (the server's key
# entries, one alias per case) and client.p12 (a client certificate). Password: password.
set -euo pipefail
cd "$(dirname "$0")"
rm -f ca.cer peers.p12 client.p12
work=$(mktemp -d)
k() { keytool "$@" -storepass password -keypass password >/dev/null 2>&1; }
ca() { # alias dn: a self-signed CA in $work/ca.p12
  k -genkeypair -alias "$1" -dname "$2" -keyalg RSA -keysize 2048 -sigalg SHA1withRSA -ext bc:c -validity 36500 -keystore "$work/ca.p12"
  k -exportcert -alias "$1" -keystore "$work/ca.p12" -file "$work/$1.cer"
}
issue() { # store alias dn ca sigalg [keytool dates]: a key in store, certified by ca
  local store=$1 alias=$2 dn=$3 by=$4 sigalg=$5; shift 5
  k -genkeypair -alias "$alias" -dname "$dn" -keyalg RSA -keysize 2048 -sigalg SHA1withRSA -keystore "$store"
  k -certreq -alias "$alias" -keystore "$store" -file "$work/$alias.csr"
  k -gencert -alias "$by" -keystore "$work/ca.p12" -infile "$work/$alias.csr" -outfile "$work/$alias.cer" -sigalg "$sigalg" "$@"
  k -importcert -noprompt -alias "$by" -file "$work/$by.cer" -keystore "$store"
  k -importcert -alias "$alias" -file "$work/$alias.cer" -keystore "$store"
  k -delete -alias "$by" -keystore "$store"
}
ca ca "CN=Test CA, O=Security Tests, C=FI"
ca other "CN=Other CA, O=Security Tests, C=FI"
ca fake "CN=Test CA, O=Security Tests, C=FI"
cp "$work/ca.cer" ca.cer
issue peers.p12 server "CN=localhost, O=Security Tests, C=FI" ca SHA1withRSA -validity 36500
issue peers.p12 md5 "CN=md5, O=Security Tests, C=FI" ca MD5withRSA -validity 36500
issue peers.p12 expired "CN=expired, O=Security Tests, C=FI" ca SHA1withRSA -startdate -2y -validity 30
issue peers.p12 notyet "CN=notyet, O=Security Tests, C=FI" ca SHA1withRSA -startdate +50y -validity 30
issue peers.p12 foreign "CN=foreign, O=Security Tests, C=FI" other SHA1withRSA -validity 36500
issue peers.p12 badsig "CN=badsig, O=Security Tests, C=FI" fake SHA1withRSA -validity 36500
issue client.p12 client "CN=Test Client, O=Security Tests, C=FI" ca SHA1withRSA -validity 36500
rm -rf "$work"
