#!/usr/bin/env bash
# The start: builds, then runs the app in Robolectric with the stand-in API server and reads
# commands from standard input (see README). An optional argument names another server data file.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" host.Start "$@"
