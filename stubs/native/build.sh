#!/usr/bin/env bash
# Builds the native stand-ins (see the README) into the folder given: target/native.
set -euo pipefail
out="$1"
mkdir -p "$out"
