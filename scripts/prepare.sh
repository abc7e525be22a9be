#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res for aapt), rewrites
# material-calendarview to androidx, then makes R and the resources apk with aapt.
# Run by Maven in generate-sources (after maven-dependency-plugin copied the AARs).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if [ ! -f $T/exploded/.done ]; then
    rm -rf $T/exploded $T/exploded-test; mkdir -p $T/exploded $T/exploded-test $T/aar-classes $T/classes $T/test-classes
    cal=$T/aars/com.prolificinteractive.material-calendarview-1.4.3.aar
    java -cp "$T/jetifier/*" scripts/Jetify.java "$cal" $T/calendarview-androidx.aar
    mv $T/calendarview-androidx.aar "$cal"
    unpack() { # aar, classes dir, exploded dir
        local d=$3/$(basename "$1" .aar)
        unzip -q -o "$1" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
        if [ -d "$d/res" ]; then # what aapt v1 rejects in newer AARs
            find "$d/res" -name '*.xml' -path '*values*' -exec perl -pi -e \
                's/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
                 s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
            find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
        return 0
    }
    for a in $T/aars/*.aar; do unpack "$a" $T/aar-classes $T/exploded; done
    for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes $T/exploded-test; done
    touch $T/exploded/.done
fi
cp -r $T/aar-classes/. $T/classes/
bash scripts/aapt.sh $T/generated-sources/r $T/resources.ap_
# The compiler leaves out every androidx/cardview/R.java (the first commit's copy stays out, README),
# so aapt's androidx.cardview.R is compiled here.
javac -nowarn -d $T/classes $T/generated-sources/r/androidx/cardview/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ua.com.telbetia.boosik
PROPS
# The stand-in servers (stubs/server): a certificate for the hosts the code names, a trust store that
# holds it, and a hosts file that sends those hosts to the stand-in's address (README).
S=$T/stand-in; mkdir -p $S
hosts="service.example maps.googleapis.com shop.example payments.example images.example media.example app.example api.example delivery.example"
if [ ! -f $S/server.p12 ]; then
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
        -ext "SAN=$(printf 'dns:%s,' $hosts | sed 's/,$//')" -storetype PKCS12 -keystore $S/server.p12 -storepass changeit
    keytool -exportcert -alias stand-in -keystore $S/server.p12 -storepass changeit -file $S/server.cer
    keytool -importcert -noprompt -alias stand-in -file $S/server.cer -storetype PKCS12 -keystore $S/trust.p12 -storepass changeit
fi
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "${STAND_IN_ADDRESS:-127.0.0.1} $h"; done; } > $S/hosts
