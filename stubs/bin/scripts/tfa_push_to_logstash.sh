#!/bin/sh
# Stand-in for the daemon's own script bin/scripts/tfa_push_to_logstash.sh, written for this
# project; the Java code runs it as `<home>/bin/scripts/tfa_push_to_logstash.sh <info file>` for
# each critical event when logstashHost is set. It appends the info file (file=, String=, time=
# lines) to <home>/stubdata/logstash.pushes and sends nothing.
home=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$home/stubdata"
cat "$1" >> "$home/stubdata/logstash.pushes"
