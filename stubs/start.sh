#!/usr/bin/env bash
# Starts the program: the stand-ins it needs (Samba as the box's share here; the box's web API and
# the message server inside the launcher), then the app in its host (Robolectric) from the splash
# screen; AppLauncher prints each screen it reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/samba/samba.sh start
trap 'bash stubs/samba/samba.sh stop >/dev/null' EXIT
mvn -B -q test -Dtest=AppLauncher 2>&1 | grep -v "WARN: Android SDK"
