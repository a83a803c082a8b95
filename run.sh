#!/bin/bash
# Start command: builds the plug-in and stubs/, assembles Eclipse 4.26 from Maven Central and Debian bundles,
# starts the repository server stand-in and opens the workbench with the plug-in (on $DISPLAY, else under Xvfb).
# usage: ./run.sh [setup|build|server|eclipse]   (no argument: all of them, then waits for Eclipse to exit)
#   setup    apt-get install what the host needs (as root; skipped when present), start CUPS with its PDF printer
#   build    mvn install (skips tests) and copy the bundles into target/eclipse/plugins
# env: REPOSITORY_PORT (default 7101), REPOSITORY_DATA (default stubs/repository-data.txt),
#      RUN_DIR (default target/eclipse/run; its workspace is kept between runs), ECLIPSE_ARGS (extra JVM args),
#      AL_PRODUCT_HOME (the server product home whose patch profiles the example view lists; default stubs/product-home)
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
cd "$HERE"
PLUGINS=$HERE/target/eclipse/plugins
RUN_DIR=${RUN_DIR:-$HERE/target/eclipse/run}
PORT=${REPOSITORY_PORT:-7101}
DEB_JAVA=/usr/share/java
DEB_BUNDLES=(batik-css.jar batik-util.jar batik-i18n.jar batik-gui-util.jar xml-apis-ext.jar atinject-jsr330-api.jar
  commons-jxpath.jar eclipse-e4-core-di.jar eclipse-wst-common-project-facet-core.jar)
PACKAGES=(openjdk-17-jdk-headless maven curl xvfb x11-utils imagemagick xdg-utils libgtk-3-0 fonts-dejavu-core
  libbatik-java libxml-commons-external-java libatinject-jsr330-api-java libcommons-jxpath-java
  libeclipse-e4-core-di-java libeclipse-wst-common-project-facet-core-java cups printer-driver-cups-pdf
  libwebkit2gtk-4.0-37)

setup() {
  local missing=()
  for p in "${PACKAGES[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}"
  fi
  # the print job of the graph editors: CUPS with its PDF printer (files go to ~/PDF)
  pgrep -x cupsd >/dev/null || cupsd
  for _ in $(seq 50); do lpstat -r >/dev/null 2>&1 && break; sleep 0.2; done
  lpstat -v PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
  lpadmin -d PDF
}

build() {
  mvn -B -q install -DskipTests
  rm -rf "$PLUGINS"; mkdir -p "$PLUGINS"
  mvn -B -q -f plugin.pom.xml dependency:copy-dependencies -DincludeScope=provided -DexcludeTransitive=true \
    -DexcludeArtifactIds=stubs -DoutputDirectory="$PLUGINS"
  cp stubs/target/stubs-*.jar target/com.bea.al.common-*.jar "$PLUGINS/"
}

server() {
  if curl -sf "http://127.0.0.1:$PORT/" >/dev/null 2>&1; then echo "repository server already on port $PORT"; return; fi
  mkdir -p "$RUN_DIR"
  java -cp "$(ls stubs/target/stubs-*.jar):stubs/target/classes/lib/*" stubs.repository.RepositoryServer \
    >"$RUN_DIR/server.log" 2>&1 &
  for _ in $(seq 50); do curl -sf "http://127.0.0.1:$PORT/" >/dev/null 2>&1 && break; sleep 0.2; done
  cat "$RUN_DIR/server.log"
}

eclipse() {
  local entries=() j b
  add() { entries+=("reference:file:$(realpath "$1")$2"); }
  for j in "$PLUGINS"/*.jar; do
    b=$(basename "$j")
    case $b in
      org.eclipse.osgi-3.*|org.eclipse.equinox.launcher-*) ;;
      org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) add "$j" "@2:start" ;;
      org.eclipse.core.runtime-*) add "$j" "@start" ;;
      *) add "$j" "" ;;
    esac
  done
  for b in "${DEB_BUNDLES[@]}"; do add "$DEB_JAVA/$b" ""; done
  rm -rf "$RUN_DIR/configuration"; mkdir -p "$RUN_DIR/configuration" "$RUN_DIR/workspace"
  {
    echo "osgi.framework=file:$(ls "$PLUGINS"/org.eclipse.osgi-3.*.jar)"
    echo "osgi.bundles=$(IFS=,; echo "${entries[*]}")"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "osgi.install.area=file:$RUN_DIR/"
    echo "eclipse.application=org.eclipse.ui.ide.workbench"
    echo "osgi.instance.area.default=file:$RUN_DIR/workspace/"
    echo "eclipse.pluginCustomization=$HERE/plugin_customization.ini"
  } > "$RUN_DIR/configuration/config.ini"
  if [ -z "${DISPLAY:-}" ]; then
    local n=50
    while [ -e /tmp/.X$n-lock ] || [ -e /tmp/.X11-unix/X$n ]; do n=$((n + 1)); done
    Xvfb ":$n" -screen 0 1280x960x24 -nolisten tcp >"$RUN_DIR/xvfb.log" 2>&1 &
    for _ in $(seq 100); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
    export DISPLAY=":$n"
  fi
  export NO_AT_BRIDGE=1 GTK_THEME=${GTK_THEME:-Adwaita} AL_PRODUCT_HOME=${AL_PRODUCT_HOME:-$HERE/stubs/product-home}
  if [ -z "$(xdg-mime query default x-scheme-handler/http 2>/dev/null || true)" ]; then
    "$HERE/stubs/fetch-url" register "$RUN_DIR/browser"
    export XDG_DATA_DIRS="$RUN_DIR/browser:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}"
    echo "No web browser: web addresses that Eclipse launches are fetched into $RUN_DIR/browser/page.html"
  fi
  echo "Eclipse on DISPLAY=$DISPLAY, log $RUN_DIR/eclipse.log"
  echo "Repository: URL http://127.0.0.1:$PORT  user admin  password admin (also alice/alice123, bob/bob123)"
  java --add-modules=ALL-SYSTEM -Xmx1g ${ECLIPSE_ARGS:-} -jar "$(ls "$PLUGINS"/org.eclipse.equinox.launcher-*.jar)" \
    -configuration "file:$RUN_DIR/configuration/" -data "$RUN_DIR/workspace" \
    -application org.eclipse.ui.ide.workbench -consoleLog -nosplash >"$RUN_DIR/eclipse.log" 2>&1
}

case "${1:-all}" in
  setup) setup ;;
  build) build ;;
  server) server ;;
  eclipse) eclipse ;;
  all) setup; build; server; eclipse ;;
  *) sed -n '2,10p' "$0"; exit 2 ;;
esac
