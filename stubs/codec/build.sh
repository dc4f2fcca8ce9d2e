#!/bin/sh
# Builds the codec stand-in (kwcodec.c, see its header) and installs it under every library name the
# Native*Decoder classes load. Usage: sh stubs/codec/build.sh <output dir>
set -e
out="${1:-target/native}"
dir="$(cd "$(dirname "$0")" && pwd)"
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libkwcodec.so" "$dir/kwcodec.c" \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    $(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil) -lpthread
for name in kwaac kwaacV7 kwape kwflac kwwma kwmp3; do
    cp -f "$out/libkwcodec.so" "$out/lib$name.so"
done
