#!/usr/bin/env bash
# Builds the plug-in and starts an Eclipse IDE workbench, assembled from the platform bundles on
# Maven Central, with the plug-in and the Mylyn Builds stand-in installed, under the current DISPLAY.
#   ./eclipse.sh WORKSPACE [platform options] [-vmargs JVM options]
#   ./eclipse.sh -test   runs the tests inside such a workbench, with a temporary workspace,
#                        configuration, keyring, user.home and copy of the JDK
set -euo pipefail
cd "$(dirname "$0")"
JDK=
for j in ${JAVA_HOME:-} /usr/lib/jvm/*; do
  v=$(sed -n 's/^JAVA_VERSION="\([0-9]*\).*/\1/p' "$j/release" 2>/dev/null || true)
  [ "${v:-0}" -ge 21 ] && { JDK=$j; break; }
done
[ -n "$JDK" ] || { echo "eclipse.sh: no JDK 21 or newer found; set JAVA_HOME" >&2; exit 1; }
export JAVA_HOME=$JDK
mvn -B -q package

# The batik jars on Maven Central are plain jars: joined here into the bundle the workbench requires.
B=$PWD/target/eclipse/org.apache.batik.css
if [ ! -f "$B/META-INF/MANIFEST.MF" ]; then
  mkdir -p "$B"
  for j in "$PWD"/target/batik/*.jar; do (cd "$B" && "$JAVA_HOME/bin/jar" xf "$j"); done
  exports=$(cd "$B" && find org -name '*.class' -printf '%h\n' | sort -u | tr / . |
            sed 's/^org\.w3c\.css\.sac.*/&;version="1.3.0"/' | paste -sd,)
  printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\nExport-Package: %s\n' \
    "$exports" > "$B/META-INF/MANIFEST.MF"
fi

java=("$JAVA_HOME/bin/java")
CONF=$PWD/target/eclipse/configuration
extra=
if [ "${1:-}" = -test ]; then
  T=$(mktemp -d)
  trap 'rm -rf "$T"' EXIT
  cp -rL "$JAVA_HOME" "$T/jdk"   # the truststore task writes java.home/lib/security/cacerts, often a link
  java=(timeout 900 "$T/jdk/bin/java")
  CONF=$T/configuration
  mkdir "$T/home"
  echo test > "$T/password"
  export HOME=$T/home
  extra="target/junit/*.jar target/*-tests.jar"
  set -- "$T/workspace" -eclipse.keyring "$T/keyring" -eclipse.password "$T/password" -vmargs -Duser.home="$T/home"
fi
[ $# -gt 0 ] || { echo "usage: eclipse.sh WORKSPACE [platform options] [-vmargs JVM options] | -test" >&2; exit 2; }

bundles=
for b in target/platform/*.jar target/*-1.0.0.jar target/*-stand-in.jar $extra "$B"; do
  case $b in
    */org.eclipse.osgi-*|*/osgi.annotation-*) continue ;;
    */org.apache.felix.scr-*|*/org.eclipse.equinox.common-*|*/org.eclipse.equinox.event-*|*/org.apache.aries.spifly.*) b=$b@2:start ;;
    */org.eclipse.core.runtime-*) b=$b@start ;;
  esac
  case $b in /*) ;; *) b=$PWD/$b ;; esac
  bundles=$bundles${bundles:+,}reference\\:file\\:$b
done
mkdir -p "$CONF"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\nosgi.clean=true\n' "$bundles" > "$CONF/config.ini"

workspace=$1
shift
args=()
while [ $# -gt 0 ] && [ "$1" != -vmargs ]; do args+=("$1"); shift; done
[ $# -gt 0 ] && shift
run() {
  "${java[@]}" "$@" -jar target/platform/org.eclipse.osgi-*.jar -configuration "$CONF" -data "$workspace" \
    -application org.eclipse.ui.ide.workbench -consoleLog "${args[@]}"
}
if [ -z "$extra" ]; then
  run "$@"
else
  # The test fragment prints "N passed, N failed" and ends the workbench.
  status=0
  run "$@" | tee "$T/out" || status=$?
  grep -qE '^[0-9]+ passed, 0 failed$' "$T/out" && [ $status -eq 0 ]
fi
