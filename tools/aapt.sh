#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
# the AARs to target/aar/main/*.aar (test-scope ones to target/aar/test/*.aar). It
#  1. unzips each AAR, and its classes.jar (+ libs/*.jar) into target/classes (test-scope AARs:
#     target/test-classes): Maven puts no AAR on a class path, but it does put those directories;
#  2. links src/main/res + every AAR's res/ with Debian's aapt against framework-res.apk into
#     target/generated-sources/r/**/R.java (app.R + one R per AAR package, same ids) and the
#     resource APK target/app.ap_ (resources.arsc, binary manifest, res/, assets/) for Robolectric.
set -eu
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "tools/aapt.sh: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
unpack() { # unpack <dir of .aar files> <classes dir>
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    for f in "$d"/res/values*/*.xml; do # aapt2-only forms in AAR values -> aapt 1 forms
      if [ -f "$f" ]; then sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' "$f"; fi
    done
  done
}
unpack target/aar/test target/test-classes
unpack target/aar/main target/classes
RES="-S src/main/res" PKGS=""
for d in target/aar/main/*/; do
  if [ -d "${d}res" ]; then RES="$RES -S ${d}res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)"
done
mkdir -p target/generated-sources/r
# The databases the app copies from assets/databases/ are built from their SQL text.
command -v sqlite3 >/dev/null || { echo "tools/aapt.sh: apt-get install sqlite3" >&2; exit 1; }
rm -rf target/assets && mkdir -p target/assets/databases && cp -R src/main/assets/. target/assets/
for sql in src/main/sql/*.sql; do sqlite3 "target/assets/databases/$(basename "$sql" .sql).db" < "$sql"; done
# R stays app.R (manifest package "app"); the APK's package, which the resources are named under as
# on Android, needs a dot for Robolectric's PackageParser: target/AndroidManifest.xml carries it.
sed 's/package="app"/package="com.telvevel.logocore"/' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --custom-package app \
  -M target/AndroidManifest.xml $RES -A target/assets -I "$FRAMEWORK" \
  --extra-packages "${PKGS#:}" -J target/generated-sources/r -F target/app.ap_
