#!/usr/bin/env bash
# Builds the native-library stand-in (stubs/libcfapi_standin.c) and puts Debian's hidapi with its
# libusb back end (package libhidapi-libusb0) beside it as libhid.so, in the classpath layout that
# NativeLibLoader extracts: <dir>/native/linux-x86-64/. That path is fixed; on Arm it holds the Arm
# build. Only the tests and the stand-in start command put <dir> on the classpath.
set -euo pipefail
out="${1:-target/stub-native}/native/linux-x86-64"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libCFApi.so" "$(dirname "$0")/libcfapi_standin.c"
hid=$(ldconfig -p | awk '/libhidapi-libusb\.so\.0 / && !found {found = $NF} END {print found}')
if [ -z "$hid" ]; then
    echo "libhidapi-libusb.so.0 not found: apt-get install libhidapi-libusb0" >&2
    exit 1
fi
cp "$hid" "$out/libhid.so"
