#!/usr/bin/env bash
# For the Reddit stand-in (stubs/java/standin): makes a CA and a server certificate for the host names
# the app calls, a trust store that holds the CA, and a JVM hosts file that points those names at
# this machine. Runs and tests pass these to the JVM (pom.xml); the app's URLs stay as written.
# usage: standin-tls.sh OUTDIR
set -euo pipefail
out=$1; pw=standin
hosts="www.reddit.com i.redd.it imgur.com i.imgur.com c2.staticflickr.com img00.deviantart.net deviantart.com
  cdna.artstation.com cdnb.artstation.com fav.me puu.sh cdn.awwni.me"
[ -f "$out/truststore.p12" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
kt() { keytool "$@" -storepass $pw -storetype PKCS12 >/dev/null 2>&1; }
kt -genkeypair -alias ca -keyalg RSA -dname CN=standin-ca -ext bc:c -validity 3650 -keystore "$out/ca.p12"
kt -genkeypair -alias server -keyalg RSA -dname CN=www.reddit.com -validity 3650 -keystore "$out/server.p12"
kt -certreq -alias server -keystore "$out/server.p12" -file "$out/server.csr"
san=$(printf 'dns:%s,' $hosts)
kt -gencert -alias ca -keystore "$out/ca.p12" -infile "$out/server.csr" -outfile "$out/server.crt" -ext "SAN=${san%,}" -validity 3650
kt -exportcert -alias ca -keystore "$out/ca.p12" -file "$out/ca.crt"
kt -importcert -noprompt -alias ca -file "$out/ca.crt" -keystore "$out/server.p12"
kt -importcert -alias server -file "$out/server.crt" -keystore "$out/server.p12"
kt -importcert -noprompt -alias ca -file "$out/ca.crt" -keystore "$out/truststore.p12"
{ echo "127.0.0.1 localhost"; printf '127.0.0.1 %s\n' $hosts; } > "$out/hosts"
