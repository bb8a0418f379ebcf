#!/usr/bin/env bash
# Builds the project and starts the runner (standin.Runner) on a command script;
# with no argument it runs example/script.txt, with "-" it reads commands from stdin. Settings go in
# JAVA_OPTS, e.g. JAVA_OPTS=-Dstandin.org.id=1.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java $JAVA_OPTS -cp "target/classes:$(cat target/cp.txt)" standin.Runner "${1:-example/script.txt}"
