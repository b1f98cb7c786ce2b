#!/usr/bin/env bash
# Plays the Unity host: builds the SDK with the example (src/example), then runs the app under Robolectric against
# the stand-in backend and makes the wrapper calls read from the file given as argument or from standard input.
#   ./start.sh session.txt      or      ./start.sh < session.txt
# Extra Maven options (e.g. -o for offline) can be given in MVN_OPTS. APP_DATA=<folder> keeps the app's data there
# from one run to the next, as on a device that starts the app again.
set -euo pipefail
input=${1:-}
if [ -n "$input" ]; then input=$(realpath "$input"); fi
if [ -n "${APP_DATA:-}" ]; then export APP_DATA=$(realpath -m "$APP_DATA"); fi
cd "$(dirname "$0")"
build=target-example
log=$(mktemp)
if ! mvn -B -q ${MVN_OPTS:-} -Dbuild.dir=$build -Pexample test-compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile="$PWD/sdk/$build/example.classpath" > "$log" 2>&1; then
  cat "$log" >&2
  exit 1
fi
rm -f "$log"
cd sdk
exec java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false \
  -cp "$build/test-classes:$build/classes:$(cat $build/example.classpath)" com.privetec.sdk.example.MainKt $input
