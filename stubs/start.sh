#!/usr/bin/env bash
# Starts the program: the stand-ins it needs, then the app in its host (Robolectric) from the
# splash screen; AppLauncher prints each screen it reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppLauncher 2>&1 | grep -v "WARN: Android SDK"
