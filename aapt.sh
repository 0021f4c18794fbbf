# Maven reads no AAR: unpacks them, puts their classes on the class path, has aapt make R and the resources.
set -e
cd target
mkdir -p r classes test-classes/com/android/tools
S= P=
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  $PWD/../src/main/AndroidManifest.xml $PWD/res.apk > test-classes/com/android/tools/test_config.properties
