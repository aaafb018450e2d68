#!/usr/bin/env bash
# Lays the stand-ins of stubs/ into a program's working folder: bin/ (7za.exe and 7za, AutorizaChave.exe,
# the Bittium tools, libHolterdll.so, libmmddcm.so), jre/bin/javaw.exe, NomadX.exe, ThunderaCentral.exe,
# ThunderaRemoto.exe. Builds the native libraries first (make -C stubs). Jars are not copied here.
#   bash stubs/layout.sh <workdir>
set -e
[ -n "$1" ] || { echo "usage: $0 <workdir>" >&2; exit 2; }
stubs=$(cd "$(dirname "$0")" && pwd)
make -s -C "$stubs"
mkdir -p "$1/bin" "$1/jre/bin"
cp -f "$stubs"/launchers/bin/* "$stubs"/target/native/*.so "$1/bin/"
cp -f "$stubs/launchers/bin/7za.exe" "$1/bin/7za"
cp -f "$stubs/launchers/jre/bin/javaw.exe" "$1/jre/bin/"
cp -f "$stubs"/launchers/*.exe "$1/"
chmod +x "$1"/bin/* "$1"/jre/bin/javaw.exe "$1"/*.exe
