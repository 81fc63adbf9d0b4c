#!/bin/sh
# Starts the host (stubs/host, the platform's stand-in) on a scenario file: ./host.sh scenarios/digit-skills.json
set -e
scenario="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
java -cp "stubs/host/target/classes:$(cat stubs/host/target/classpath.txt)" kd.bos.host.Host "$scenario"
