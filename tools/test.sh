#!/usr/bin/env bash
# Installs what the build needs where it is missing (Debian's aapt and the framework resources it
# links against), then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    sudo=$([ "$(id -u)" = 0 ] || echo sudo)
    $sudo apt-get update -q
    $sudo apt-get install -y -q aapt android-framework-res
fi
mvn -B -ntp test "$@"
