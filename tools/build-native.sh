#!/usr/bin/env bash
# Builds each stubs/native/NAME.c into TARGET/native/libNAME.so (JNI stand-ins for the native
# libraries the Java code loads with System.loadLibrary); tests get -Djava.library.path=TARGET/native.
# usage: build-native.sh BASEDIR TARGETDIR
set -euo pipefail
BASE=$1; OUT=$2/native
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
for c in "$BASE"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$name.so" "$c"
done
