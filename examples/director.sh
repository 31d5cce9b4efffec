#!/usr/bin/env bash
# Builds the library and the example JNI host examples/director; with arguments
# (HOSTNAME [CONF_PATH]) it then starts the host from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
gcc -o examples/director examples/director.c -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-L"$JAVA_HOME/lib/server" -Wl,-rpath,"$JAVA_HOME/lib/server" -ljvm
if [ $# -gt 0 ]
then
	CLASSPATH="target/classes:$(cat target/classpath.txt)" exec examples/director "$@"
fi
