#!/bin/bash
# Étape de construction appelée par Maven (generate-sources) : ouvre les AAR que Maven ne sait
# pas lire, met leurs classes sur le chemin de classes, et compile toutes les ressources avec
# l'aapt de Debian en un paquet (.ap_) que Robolectric charge, plus les R des bibliothèques.
set -euo pipefail
cd "$(dirname "$0")"

CIBLE=target
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
CADRE=/usr/share/android-framework-res/framework-res.apk
OUVERTS=$CIBLE/aar/ouverts
rm -rf "$OUVERTS" "$CIBLE/generated-sources/r" "$CIBLE/actifs"
mkdir -p "$OUVERTS" "$CIBLE/classes" "$CIBLE/test-classes" "$CIBLE/generated-sources/r" "$CIBLE/actifs"

# Classes : celles des AAR de l'app dans classes, celles des seuls tests dans test-classes.
ouvrir() { # $1 = aar, $2 = dossier des classes
    local dossier="$OUVERTS/$(basename "$1" .aar)"
    mkdir -p "$dossier"
    unzip -qo "$1" -d "$dossier"
    for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in "$CIBLE"/aar/main/*.aar; do ouvrir "$aar" "$CIBLE/classes"; done
for aar in "$CIBLE"/aar/test/*.aar; do
    [ -f "$CIBLE/aar/main/$(basename "$aar")" ] || ouvrir "$aar" "$CIBLE/test-classes"
done

# Ressources des AAR, avec deux retouches pour l'aapt de Debian (API 29).
SOURCES=(-S src/main/res -S "$CAPACITOR/res")
PAQUETS=com.getcapacitor.android
for aar in "$CIBLE"/aar/main/*.aar; do
    dossier="$OUVERTS/$(basename "$aar" .aar)"
    paquet=$(grep -o 'package="[^"]*"' "$dossier/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$dossier/res" ]; then
        find "$dossier/res" -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        SOURCES+=(-S "$dossier/res")
        PAQUETS="$PAQUETS:$paquet"
    elif [ -s "$dossier/R.txt" ]; then
        PAQUETS="$PAQUETS:$paquet"
    fi
done

# Actifs : le pont JavaScript de Capacitor et ceux de l'app, réunis.
cp -r "$CAPACITOR/assets/." src/main/assets/. "$CIBLE/actifs/"

# Le R de l'app reste celui écrit à la main (R.java) : celui d'aapt est mis de côté puis retiré.
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$CADRE" \
    "${SOURCES[@]}" -A "$CIBLE/actifs" -J "$CIBLE/generated-sources/r" -m \
    --custom-package aapt.app --extra-packages "$PAQUETS" -F "$CIBLE/ressources.ap_"
rm -rf "$CIBLE/generated-sources/r/aapt"

# Robolectric trouve le manifeste et les ressources par ce fichier.
mkdir -p "$CIBLE/test-classes/com/android/tools"
cat > "$CIBLE/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$CIBLE/ressources.ap_
android_custom_package=com.valronix.eminibible
EOF
