#!/usr/bin/env bash
# Prepares the Android parts Maven can't: run in generate-sources, after
# maven-dependency-plugin:copy-dependencies has copied the AARs into target/aar
# (compile/runtime scope) and target/aar-test (test scope).
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test),
#     so javac and surefire see them (Maven puts no AAR on a class path).
#  2. aapt (1, Debian) compiles app res + AAR res against framework-res.apk:
#     R.java for the app and every AAR package that has an R.txt, and the
#     resource apk that Robolectric's binary resource mode loads.
#  3. javac compiles the generated R classes into target/classes (the compiler plugin's
#     exclude of the stale committed com/garbevia/bestring/R.java would drop them too).
# Usage: android-res.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
APPRES=$BASE/src/main/res
GEN=$OUT/generated-sources/r
APKDIR=$OUT/android

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$OUT/classes" "$OUT/test-classes" "$GEN" "$APKDIR"

# unzip each copied foo.aar into foo/ (plexus-archiver can't: no 'aar' unarchiver)
for root in "$OUT/aar" "$OUT/aar-test"; do
  [ -d "$root" ] || continue
  for a in "$root"/*.aar; do
    [ -f "$a" ] || continue
    rm -rf "${a%.aar}"
    unzip -qo "$a" -d "${a%.aar}"
  done
done

# aapt 1 rejects the short form <id name="x"/> (newer AARs use it): write <item type="id" name="x"/>
find "$OUT/aar" -path '*/res/values*' -name '*.xml' -exec grep -l '<id ' {} + 2>/dev/null \
  | xargs -r sed -i -E 's#<id (name="[^"]*")[[:space:]]*/>#<item type="id" \1/>#g'


extract_classes() { # <aar dir root> <dest>
  local root=$1 dest=$2 d j
  [ -d "$root" ] || return 0
  for d in "$root"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
  done
  return 0
}
extract_classes "$OUT/aar" "$OUT/classes"
extract_classes "$OUT/aar-test" "$OUT/test-classes"

# app res first: with aapt 1 the first -S wins, the rest are overlays
RES_ARGS=(-S "$APPRES")
PKGS=(com.garbevia.tools)
if [ -d "$OUT/aar" ]; then
  for d in "$OUT"/aar/*/; do
    if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES_ARGS+=(-S "${d}res"); fi
    if [ -s "${d}R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
  done
fi
EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then
  EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
fi

# merged manifest (AAR providers/meta-data, e.g. Picasso's PicassoProvider, gms' version tag)
MANIFEST=$APKDIR/AndroidManifest.xml
LIB_MANIFESTS=()
if [ -d "$OUT/aar" ]; then
  for d in "$OUT"/aar/*/; do [ -f "${d}AndroidManifest.xml" ] && LIB_MANIFESTS+=("${d}AndroidManifest.xml"); done
fi
python3 "$(dirname "$0")/merge-manifest.py" "$APP_MANIFEST" "$MANIFEST" "${LIB_MANIFESTS[@]}"

ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")

rm -f "$APKDIR/resources.ap_"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  -F "$APKDIR/resources.ap_" \
  "${EXTRA[@]}"

find "$GEN" -name R.java > "$APKDIR/r-sources.txt"
javac --release 11 -nowarn -encoding UTF-8 -d "$OUT/classes" @"$APKDIR/r-sources.txt"
