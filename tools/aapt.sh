#!/bin/bash
# Compiles src/main/res with the AARs' resources: the R classes (app, androidsurvey, each AAR's package)
# and <target>/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
target=$2
bash tools/unpack-aars.sh "$target/aars" "$target/classes"
res=(-S src/main/res)
packages=de.braranex.androidsurvey
for aar in "$target"/aars/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # org.jboss.aerogear.android.core.R is the project's own source.
  case ":$packages:org.jboss.aerogear.android.core:" in *":$package:"*) ;; *) packages="$packages:$package" ;; esac
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.braranex.avril
PROPERTIES
