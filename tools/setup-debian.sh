#!/usr/bin/env bash
# One-time machine setup for the Android build (Debian 12): aapt + Android 10 framework resources, and unzip.
# Everything else (Kotlin, AndroidX, Robolectric, android-all) comes from the Maven registry.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  apt-get install -y -q aapt android-framework-res unzip
fi
aapt version
