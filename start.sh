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
  # The keystores of the command service, with one password written into the home's config:
  # server.jks (server key, client certificate trusted), client.jks (client key, server certificate
  # trusted).
  keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
  pw=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
  echo "keyStorePassword=$pw" >> "$home/config.properties"
  for side in server client; do
    "$keytool" -genkeypair -storetype JKS -keystore "$home/$side.jks" -storepass "$pw" -keypass "$pw" \
      -alias $side -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=tfa-$side" 2>/dev/null
    "$keytool" -exportcert -rfc -keystore "$home/$side.jks" -storepass "$pw" -alias $side -file "$home/$side.cer" >/dev/null 2>&1
  done
  "$keytool" -importcert -noprompt -keystore "$home/server.jks" -storepass "$pw" -alias client -file "$home/client.cer" >/dev/null 2>&1
  "$keytool" -importcert -noprompt -keystore "$home/client.jks" -storepass "$pw" -alias server -file "$home/server.cer" >/dev/null 2>&1
  mkdir -p "$home/bin"
  cp "$repo/stubs/bin/tfactl.pl" "$home/bin/"
  cp "$repo/stubs/bin/tfactl" "$repo/stubs/bin/sendmail" "$home/bin/"
  echo "sendmail=$(cd "$home" && pwd)/bin/sendmail" >> "$home/config.properties"
  mkdir -p "$home/bin/scripts" "$home/repository/suptools/ddu/user_root" "$home/internal/scripts"
  cp "$repo/stubs/bin/scripts/osminicollect.pl" "$repo/stubs/bin/scripts/tfa_push_to_logstash.sh" "$home/bin/scripts/"
fi
exec java -cp "$repo/target/classes:$repo/target/lib/*" oracle.rat.tfa.TFAMain "$home"
