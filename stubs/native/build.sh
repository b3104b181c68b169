#!/bin/sh
# Stand-in for the tunnel engine's native library: builds stubs/native/blackhole.c into
# target/native/libblackhole.so for the machine it runs on (x86 or Arm).
# Usage: stubs/native/build.sh [output folder]   (run from the project folder)
set -e
out=${1:-target/native}
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libblackhole.so" "$(dirname "$0")/blackhole.c"
