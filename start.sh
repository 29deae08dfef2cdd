#!/usr/bin/env bash
# Starts the music player in the stand-in host (stubs/): commands are read from standard input, one a line (see README).
# Builds the jars if they are missing. The mod's config goes to run/config under the current directory.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
STUBS="$DIR/stubs/target/stubs-1.0.0.jar"
MOD="$DIR/musicplayer/target/musicplayer-1.0.0.jar"
CPFILE="$DIR/stubs/target/host.classpath"
if [ ! -f "$STUBS" ] || [ ! -f "$MOD" ]; then
    (cd "$DIR" && mvn -q -B -DskipTests package) >&2
fi
if [ ! -f "$CPFILE" ] || [ "$DIR/stubs/pom.xml" -nt "$CPFILE" ]; then
    (cd "$DIR" && mvn -q -B -pl stubs dependency:build-classpath -Dmdep.includeScope=runtime \
        -Dmdep.outputFile=target/host.classpath) >&2
fi
export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$DIR/stubs/asound.conf"
# File dialogs: without a zenity of the machine's own, the stand-in answers what the typed "dialog PATH" set.
if ! command -v zenity >/dev/null; then
    export PATH="$DIR/stubs/zenity:$PATH" DISPLAY="${DISPLAY:-:0}"
    export FAKE_ZENITY_ANSWER="${FAKE_ZENITY_ANSWER:-/tmp/musicplayer-dialog-answer}"
    : > "$FAKE_ZENITY_ANSWER"
fi
exec java -Djava.awt.headless=true -javaagent:"$STUBS" -cp "$STUBS:$(cat "$CPFILE"):$MOD" net.minecraft.client.main.Main "$@"
