#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes), gathers the assets in target/assets, makes R
# and the resource table with Debian's aapt, and compiles the JNI library vpnu-utils into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/native $t/assets
if [ -d src/main/assets ]; then cp -r src/main/assets/. $t/assets/; fi
# The OpenVPN stand-in, served as the asset the SDK copies: "pievpn." + Build.CPU_ABI (armeabi-v7a here).
gcc -O2 -o $t/assets/pievpn.armeabi-v7a stubs/openvpn/openvpn.c
res=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x "META-INF/*" 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages com.dordezo.androidkeepsolidcommon:android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.transition:android.support.coordinatorlayout:android.support.v7.cardview \
    -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -o $t/native/libvpnu-utils.so src/main/c/vpnu-utils.c \
    -I"$java_home/include" -I"$java_home/include/linux" -lcrypto
