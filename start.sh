#!/usr/bin/env bash
# Starts the app: builds it, launches the launcher activity CallBs under Robolectric with the
# launch address given as the first argument (none: as from the home icon), lets it run for
# RUN_SECONDS and saves a PNG of each screen and dialog under target/screens/, printing their texts.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch="${1:-}" -Drun.seconds="${RUN_SECONDS:-8}" 2>&1 | grep -v '^\[' || true
ls target/screens
