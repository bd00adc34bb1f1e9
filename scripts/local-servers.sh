#!/usr/bin/env bash
# Starts the local servers MOrga talks to, all on 127.0.0.1, with one local CA that the JVM trusts:
#   GreenMail (IMAPS 3993, SMTPS 3465), Radicale (CalDAV/CardDAV, https 5232),
#   the MOrga cloud stand-in (http 8765, /api/v1).
# Usage: scripts/local-servers.sh [DIR]   (DIR defaults to runtime-data/servers; prints the JVM flags)
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=$(realpath -m "${1:-runtime-data/servers}"); mkdir -p "$DIR"
PASS=changeit
if [ ! -f "$DIR/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=MOrga local CA" \
    -keyout "$DIR/ca.key" -out "$DIR/ca.pem" -addext "basicConstraints=critical,CA:TRUE" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout "$DIR/server.key" -out "$DIR/server.csr" 2>/dev/null
  printf "subjectAltName=DNS:localhost,IP:127.0.0.1\n" > "$DIR/san.ext"
  openssl x509 -req -in "$DIR/server.csr" -CA "$DIR/ca.pem" -CAkey "$DIR/ca.key" -CAcreateserial -days 365 \
    -extfile "$DIR/san.ext" -out "$DIR/server.pem" 2>/dev/null
  openssl pkcs12 -export -in "$DIR/server.pem" -inkey "$DIR/server.key" -name greenmail \
    -out "$DIR/server.p12" -passout pass:$PASS
  keytool -importcert -noprompt -alias morga-local-ca -file "$DIR/ca.pem" \
    -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass $PASS >/dev/null
fi
GREENMAIL=$(find ~/.m2/repository/com/icegreen/greenmail-standalone -name "greenmail-standalone-*.jar" 2>/dev/null | head -1 || true)
[ -n "$GREENMAIL" ] || { mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:2.1.3 >/dev/null;
  GREENMAIL=$(find ~/.m2/repository/com/icegreen/greenmail-standalone -name "greenmail-standalone-*.jar" | head -1); }
java -Dgreenmail.setup.test.all -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.users=user:pass@localhost,other:pass@localhost \
  -Dgreenmail.tls.keystore.file="$DIR/server.p12" -Dgreenmail.tls.keystore.password=$PASS \
  -jar "$GREENMAIL" > "$DIR/greenmail.log" 2>&1 &
echo $! > "$DIR/greenmail.pid"
mkdir -p "$DIR/radicale"
htpasswd -bc "$DIR/radicale/users" user pass >/dev/null 2>&1 || printf "user:pass\n" > "$DIR/radicale/users"
cat > "$DIR/radicale/config" <<CONF
[server]
hosts = 127.0.0.1:5232
ssl = True
certificate = $DIR/server.pem
key = $DIR/server.key
[auth]
type = htpasswd
htpasswd_filename = $DIR/radicale/users
htpasswd_encryption = $( [ -f /usr/bin/htpasswd ] && echo md5 || echo plain )
[storage]
filesystem_folder = $DIR/radicale/collections
[rights]
type = owner_only
CONF
radicale --config "$DIR/radicale/config" > "$DIR/radicale.log" 2>&1 &
echo $! > "$DIR/radicale.pid"
mvn -B -q -o compile >/dev/null 2>&1 || true
CP="target/classes:$(find ~/.m2/repository/com/google/code/gson/gson/2.11.0 -name 'gson-2.11.0.jar')"
java -cp "$CP" de.teltedex.caldavmail.stubs.MorgaCloudStandIn 8765 > "$DIR/cloud.log" 2>&1 &
echo $! > "$DIR/cloud.pid"
echo "JVM flags: -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
echo "Cloud: -Dmorga.calendarOriginalPreview=true -Dmorga.calendarOriginalApiUrl=http://127.0.0.1:8765/api/v1"
echo "Stop: kill \$(cat $DIR/*.pid)"
