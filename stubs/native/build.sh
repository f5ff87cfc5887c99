#!/bin/bash
# Builds the host stand-in's JNI library (pstub.c) into OUTDIR/libpstub.so, loaded with System.loadLibrary("pstub")
# and -Djava.library.path=OUTDIR. Usage: build.sh OUTDIR   (run by the Maven build at process-classes)
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -O2 -Wall -Wextra -Wno-unused-parameter -shared -fPIC -pthread -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libpstub.so" "$(dirname "$0")/pstub.c"
