#!/usr/bin/env bash
# Builds the stand-in servers, starts them on this machine, runs the app's tests against them, then stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml package -DskipTests
java -jar stubs/target/hub-stubs.jar > target-stubs.log 2>&1 &
srv=$!
trap 'kill $srv 2>/dev/null || true' EXIT
for i in $(seq 1 100); do (echo > /dev/tcp/localhost/8085) 2>/dev/null && break; sleep 0.2; done
mvn -B test "$@"
