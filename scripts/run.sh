#!/usr/bin/env bash
# Builds and starts MOrga. Extra arguments go to the JVM (e.g. the trust store flags that
# scripts/local-servers.sh prints). Data goes to $APPDATA/caldav-mail (default runtime-data/all076-dev).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
export APPDATA="${APPDATA:-$PWD/runtime-data/all076-dev}"
mkdir -p "$APPDATA"
exec java -Dskiko.renderApi=SOFTWARE "$@" -cp "target/classes:$(cat target/classpath.txt)" de.teltedex.caldavmail.desktop.MainKt
