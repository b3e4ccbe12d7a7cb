#!/usr/bin/env bash
# Unpacks the Android libraries (.aar) copied by Maven, puts their classes into target/classes,
# makes R for the app and for each library with aapt, and tells Robolectric where the app is.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
cd "$root"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools src/main/assets
res_args=()
packages=()
for aar in target/aar-files/*.aar; do
	dir=target/aar/$(basename "$aar" .aar)
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
	for jar in "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework" \
	-F target/resources.ap_ ${extra:+--extra-packages "$extra"}
cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.telteria.exam
CONFIG
