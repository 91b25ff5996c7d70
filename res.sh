#!/usr/bin/env bash
# Build helper run by Maven: unpacks the AARs (jetifying those still on android.support), rewrites
# their resources for Debian's aapt v1, and makes every R class and target/resources.ap_ in one run.
set -e
t=target; x=$t/aar-x; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $x $t/aar-classes $t/generated-sources/r; mkdir -p $x $t/aar-classes $t/generated-sources/r
cat > $t/Jetify.java <<'J'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.File;
import java.util.Set;
class Jetify { public static void main(String[] a) {
  Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
    .transform2(Set.of(new FileMapping(new File(a[0]), new File(a[1]))), true, false);
} }
J
pk=com.elmemex.base:com.ixravo.module_decibel:com.lorvetro.module; res=""
for a in $t/aar/*.aar; do
  d=$x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if ! unzip -Z1 "$d/classes.jar" | grep -q '^androidx/' && unzip -p "$d/classes.jar" | grep -aq 'android/support/'; then
    java -cp "$1" $t/Jetify.java "$a" "$d.aar"; rm -rf "$d"; mkdir "$d"; unzip -qo "$d.aar" -d "$d"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/aar-classes; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
  fi
  pk="$pk:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
rm -rf $t/aar-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw -J $t/generated-sources/r \
  -F $t/resources.ap_ -S src/main/res $res --extra-packages "$pk"
