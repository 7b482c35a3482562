# Unpacks the AndroidX/Material AARs into target/classes and makes R (one id table for the app's
# packages and every library package) and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target; rm -rf $T/aar-x $T/generated-sources/r; mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=""; P="com.brivitra.patientengagement.authentication:com.brivitra.patientengagement.careteam:com.brivitra.patientengagement.core:com.brivitra.patientengagement.homepage:com.brivitra.patientengagement.infectioncontrol"
for f in $T/aar/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar-x/$n; unzip -q -o $f -d $T/aar-x/$n
  [ -f $T/aar-x/$n/classes.jar ] && unzip -q -o $T/aar-x/$n/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $T/aar-x/$n/res ]; then S="$S -S $T/aar-x/$n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-x/$n/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --custom-package epic.mychart.android.library -F $T/resources.ap_ --extra-packages $P
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=epic.mychart.android.library
EOP
