#!/bin/bash
# Starts the stub server and the app under Robolectric from its launcher activity, driven by typed lines.
# Usage: build-tools/start.sh [port]   (build first: mvn -q -DskipTests package)
cd "$(dirname "$0")/.."
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$(cat target/classpath.txt)" host.AppHost "${1:-8765}"
