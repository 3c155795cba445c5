#!/bin/sh
# Starts the daemon on a home directory, making the home first when it is new.
# Usage: ./start.sh <home>   (after `mvn -B package`)
set -e
repo=$(cd "$(dirname "$0")" && pwd)
home=${1:?usage: start.sh <home>}
if [ ! -f "$home/config.properties" ]; then
  mkdir -p "$home/resources"
  cp -r "$repo"/src/main/resources/. "$home/resources/"
  cp "$repo/src/main/resources/config.properties" "$home/config.properties"
  touch "$home/rconfig.properties"
  mkdir -p "$home/bin"
  cp "$repo/stubs/bin/tfactl.pl" "$home/bin/"
fi
exec java -cp "$repo/target/classes:$repo/target/lib/*" oracle.rat.tfa.TFAMain "$home"
