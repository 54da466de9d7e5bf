#!/bin/sh
# Unpacks the AARs copied by maven-dependency-plugin, compiles app + AAR resources with
# aapt (v1) into target/app.ap_, generates the library R classes and writes Robolectric's
# test_config.properties.  Run from the project root; $JAR = the JDK's jar tool.
set -e
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target; GEN=$T/generated-sources/r; CFG=$T/test-classes/com/android/tools
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f $a ] || continue; d=${a%.aar}
  if [ ! -d $d ] || [ $a -nt $d ]; then
    rm -rf $d; mkdir -p $d; (cd $d && "${JAR:-jar}" xf ../${a##*/})
    # aapt2-only syntax <id name="x"/>  ->  aapt v1 <item type="id" name="x"/>
    [ ! -d $d/res ] || find $d/res -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  fi
done
# Framework attributes newer than Debian's framework-res.apk (API 29), with their real ids
# (javap -constants 'android.R$attr' on android-all), as an extra package "android" (0x01).
FW=$T/aapt-fw; mkdir -p $FW/res/values
echo '<manifest package="android"/>' > $FW/AndroidManifest.xml
cat > $FW/res/values/values.xml <<END
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
</resources>
END
aapt package -f -x -M $FW/AndroidManifest.xml -S $FW/res -F $FW/fw-extra.apk
rm -rf $GEN; mkdir -p $GEN $CFG
RES=""; PKGS=""
for d in $T/aar/*/; do
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  [ ! -d $d/res ] || RES="$RES -S $d/res"
done
# aapt warns thousands of times about the extra 0x01 package: keep its log, show it on failure
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -I $FW/fw-extra.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -J $GEN --extra-packages "${PKGS#:}" -F $T/app.ap_ 2> $T/aapt.log \
  || { grep -v '^ResourceType W' $T/aapt.log; exit 1; }
rm $GEN/com/raldavio/rec/R.java   # the app's own R.java is checked in (src/main/java)
cat > $CFG/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.raldavio.rec
END
