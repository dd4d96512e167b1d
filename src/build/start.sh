#!/usr/bin/env bash
# Starts the app: the stand-in server on 127.0.0.1 and the launcher screen (RegisterActivity)
# under Robolectric, printing the texts on screen; on x86_64, where Robolectric's native graphics
# run, the screen is also saved as target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/../.."
mode=LEGACY
if [ "$(uname -m)" = x86_64 ]; then mode=NATIVE; fi
exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
