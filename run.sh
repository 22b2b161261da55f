#!/bin/sh
# Starts the host stand-in on a script of host actions and prints each result: ./run.sh examples/<job>.txt
[ -f "$1" ] || { echo "usage: ./run.sh examples/<job>.txt" >&2; exit 2; }
script="$(realpath "$1")"
cd "$(dirname "$0")" && exec mvn -q test -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false -Dhost.script="$script"
