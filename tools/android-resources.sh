#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has written the paths of the AAR dependencies to target/aar/main.path (compile+runtime
# scope) and target/aar/all.path (every scope), ':'-separated.
#  1. unpack each AAR: classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs); res/ + AndroidManifest.xml into target/aar/x/<name>/
#  2. aapt (Debian: apt-get install aapt android-framework-res) links the app's res with
#     the res of every main AAR against Debian's framework-res.apk (Android 10) into
#       target/generated-sources/r/**/R.java  R of the app and of every main AAR package
#       target/resources.ap_                  binary resources + manifest, for Robolectric
#  0. stages the sources of src/main/java that are in the build (all but those that
#     tools/not-yet-built.txt lists) in target/app-src, the source directory kotlinc reads
# usage: tools/android-resources.sh <project dir> <build dir> <android-all jar>
set -euo pipefail
base=$1; out=$2; android_all=$3
rm -rf "$out/app-src"; mkdir -p "$out/app-src"
(cd "$base/src/main/java" && find . -type f | sed 's#^\./##' | grep -vxF -f <(grep -v '^#' "$base/tools/not-yet-built.txt") \
  | xargs -r cp --parents -t "$out/app-src")
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

# extract <zip> into <dir>: unzip when installed (fast), else the JDK's jar tool
if command -v unzip >/dev/null; then extract() { unzip -q -o "$1" -d "$2"; }
else extract() { (cd "$2" && jar xf "$1"); }; fi

# start from empty class dirs so no class of an AAR version no longer used survives
# (this build step runs before compilation: the app's classes are rebuilt anyway)
x="$out/aar/x"; assets="$out/aar/assets"
rm -rf "$x" "$assets" "$out/classes" "$out/test-classes"; mkdir -p "$x" "$assets" "$out/classes" "$out/test-classes"
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$assets/"; fi
res_dirs=(); pkgs=()
main=":$(cat "$out/aar/main.path"):"
IFS=: read -r -a all < "$out/aar/all.path" || true   # (no final newline)
for aar in "${all[@]}"; do
  name=$(basename "$aar" .aar); d="$x/$name"; mkdir -p "$d"
  extract "$aar" "$d"
  if [[ $main == *":$aar:"* ]]; then dest="$out/classes"; else dest="$out/test-classes"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$dest"; fi
  done
  [ "$dest" = "$out/classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) predates the <id name="x"/> shorthand of newer AARs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_dirs+=("$d/res")
  fi
  # an AAR whose code uses R (its own resources, or its dependencies') gets its own R class
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/assets" ]; then cp -rn "$d/assets/." "$assets/"; fi   # the app's own assets win
done
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"

# Framework attrs newer than Android 10 (e.g. android:lStar, API 31) that AAR resources use:
# declare them, with the ids of the android-all jar Robolectric runs, in a small extra
# "android" package that aapt gets as a second -I.
includes=(-I "$framework")
known=$(aapt dump resources "$framework" 2>/dev/null | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*#\1#p' | sort -u)
used=$(grep -rhoE '(name="android:|\?android:(attr/)?)[A-Za-z0-9_]+' "$base/src/main/res" "${res_dirs[@]}" | sed -E 's/.*android:(attr\/)?//' | sort -u)
missing=$(comm -23 <(echo "$used") <(echo "$known"))
if [ -n "$missing" ]; then
  ext="$out/aar/android-ext"; rm -rf "$ext"; mkdir -p "$ext/res/values"
  echo '<manifest package="android"/>' > "$ext/AndroidManifest.xml"
  consts=$(javap -constants -cp "$android_all" 'android.R$attr')
  {
    echo '<resources>'
    for a in $missing; do
      id=$(echo "$consts" | sed -n "s/.* int $a = \([0-9]*\);/\1/p")
      [ -n "$id" ] || { echo "android:attr/$a is in no framework: fix the AAR resources by hand" >&2; exit 1; }
      printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
    done
    echo '</resources>'
  } > "$ext/res/values/attrs.xml"
  aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -F "$ext/android-ext.apk"
  includes+=(-I "$ext/android-ext.apk")
  echo "aapt: framework attrs taken from android-all: $(echo $missing)"
fi

rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
res_args=(); for r in "${res_dirs[@]}"; do res_args+=(-S "$r"); done
# (aapt warns about entry counts because of the extra attrs: harmless, filtered out)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${includes[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -A "$assets" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" 2> "$out/aar/aapt.err" || { cat "$out/aar/aapt.err" >&2; exit 1; }
grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' "$out/aar/aapt.err" >&2 || true
echo "aapt: R for the app + ${#pkgs[@]} AAR packages, $out/resources.ap_"
