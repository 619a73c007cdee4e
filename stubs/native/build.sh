#!/usr/bin/env bash
# Builds the native stand-ins (see the README) into the folder given: target/native.
# The C files need gcc, the JDK's JNI headers and Debian's FFmpeg (libavcodec-dev, libswscale-dev,
# libavutil-dev; libavformat, libavfilter and libswresample come with the ffmpeg package).
set -euo pipefail
out="$1"
src="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"

jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
cc=(gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux")

# Debian's FFmpeg libraries, found where the linker finds libavcodec (no arch triple written here).
avcodec="$(gcc -print-file-name=libavcodec.so)"
[ -e "$avcodec" ] || { echo "libavcodec.so not found: install libavcodec-dev" >&2; exit 1; }
libdir="$(dirname "$(readlink -f "$avcodec")")"

# The app loads FFmpeg by the old (Android build) names: each becomes a link to the library here.
for pair in avutil-55:avutil swresample-2:swresample avcodec-57:avcodec swscale-4:swscale \
		avformat-57:avformat avfilter-6:avfilter; do
	old="${pair%%:*}" lib="${pair#*:}"
	real="$(ls "$libdir"/lib"$lib".so.[0-9]* 2>/dev/null | grep -E "/lib$lib\.so\.[0-9]+$" | head -n 1 || true)"
	[ -n "$real" ] || { echo "lib$lib.so.N not found in $libdir" >&2; exit 1; }
	ln -sfn "$real" "$out/lib$old.so"
done

"${cc[@]}" -o "$out/libitx-cpu.so" "$src/itx-cpu.c"
"${cc[@]}" -o "$out/libIMV1.so" "$src/IMV1.c"
"${cc[@]}" -o "$out/libitx.so" "$src/itx.c" -lavcodec -lswscale -lavutil -lpthread
"${cc[@]}" -o "$out/libcurl.so" "$src/curl.c"
"${cc[@]}" -o "$out/libgnustl_shared.so" "$src/gnustl_shared.c"
"${cc[@]}" -o "$out/libpdc.so" "$src/pdc.c" -lpthread
"${cc[@]}" -o "$out/libandroid_runtime.so" "$src/android_runtime.c"
