#!/bin/bash
# generate-sources step of pom.xml: copies the sources that are in the build (src/main/java less build-excludes.txt)
# to target/src, unzips the AARs, runs Debian's aapt for nl.snp.mobile.R and target/resources.ap_, unzips each AAR's
# classes into target/classes, and writes Robolectric's test_config.properties.
set -eu; shopt -s nullglob
PKG=$1; FRAMEWORK=$2
rm -rf target/src; mkdir -p target/src
grep -v '^#' build-excludes.txt | sed '/^$/d' > target/excludes.txt || true
tar -C src/main/java -cf - -X target/excludes.txt . | tar -C target/src -xf -
A=target/aar/compile
for f in target/aar/*/*.aar; do [ -d ${f%.aar} ] || unzip -qo $f -d ${f%.aar}; done
# aapt1 rejects three aapt2-only forms used in AAR res: <id name=".."/>, format= on android: attrs, forward @id/ refs.
find $A -path '*/res/*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g; s#"@id/#"@+id/#g' {} +
S=(); P=
for d in $A/*/; do
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then S+=(-S $d/res); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -f $d/classes.jar ] && unzip -p $d/classes.jar | grep -aqF "${pkg//.//}/R\$"; then P=$P:$pkg; fi
done
rm -rf target/classes target/test-classes  # no stale classes of files that left the build
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
aapt package -f -m --custom-package $PKG --auto-add-overlay --extra-packages ${P#:} -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I $FRAMEWORK -J target/generated-sources/r -F target/resources.ap_
for j in $A/*/classes.jar $A/*/libs/*.jar; do unzip -qo $j -d target/classes; done
for j in target/aar/test/*/classes.jar; do unzip -qo $j -d target/test-classes; done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/target/resources.ap_ $PKG > target/test-classes/com/android/tools/test_config.properties
