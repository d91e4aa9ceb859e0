#!/bin/sh
# Links src/main/res with the resources of the AAR dependencies into target/resources.ap_ and
# generates R for the app and each library; puts the AARs' classes on the class path.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res="" pkgs=""
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d && unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
for a in $t/test-aar/*.aar; do
  if [ ! -f $t/aar/${a##*/} ]; then
    unzip -p $a classes.jar > $t/test-aar/classes.jar && unzip -q -o $t/test-aar/classes.jar -d $t/test-classes
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages ${pkgs#:}
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$t/resources.ap_
android_custom_package=com.elvinex.attendance.ucheckplusstud_gyotong
EOP
