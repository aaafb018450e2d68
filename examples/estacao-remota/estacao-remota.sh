#!/bin/sh
# Runs the sending-station example (EstacaoRemota); builds it first when needed. Arguments as the class:
#   estacao-remota.sh <url> <station uuid> enviar <exam> [operator] | situacao|laudo|cancelar <exam uuid> | estacao <serial> [logo...]
# -Dpacote=<bytes> in JAVA_OPTS changes the package size.
dir=$(cd "$(dirname "$0")" && pwd)
if [ ! -d "$dir/target/lib" ] || [ ! -d "$dir/target/classes" ]; then
	mvn -q -f "$dir/pom.xml" package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$dir/target/lib" -DskipTests || exit 1
fi
exec java $JAVA_OPTS -cp "$dir/target/classes:$dir/target/lib/*" br.ind.micromed.thundera.remoto.exemplo.EstacaoRemota "$@"
