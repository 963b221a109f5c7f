#!/usr/bin/env bash
# Sets up the chy database on this machine (PostgreSQL 15 + orafce): installs the packages when
# missing, starts the cluster, creates role and database chy (password chy) and loads the files.
#   db/setup.sh          create what is missing; on an existing database reload only the routines
#   db/setup.sh --fresh  drop and recreate the database and load everything
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
cd /    # psql runs as postgres, which may not enter the caller's folder; files go in on stdin
DB="$ROOT/db"
FRESH=0
[ "${1:-}" = "--fresh" ] && FRESH=1

# ---- packages
if ! dpkg -s postgresql-15 postgresql-15-orafce >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq postgresql postgresql-15-orafce >/dev/null
fi

# ---- cluster
CLUSTERS="$(pg_lsclusters -h 2>/dev/null || true)"
if ! grep -q '^15 *main' <<<"$CLUSTERS"; then
    pg_createcluster 15 main >/dev/null
fi
if ! grep -q '^15 *main .*online' <<<"$(pg_lsclusters -h)"; then
    pg_ctlcluster 15 main start || service postgresql start
fi
for _ in $(seq 1 30); do
    su postgres -c "psql -qtAc 'SELECT 1'" >/dev/null 2>&1 && break
    sleep 1
done

sql_postgres() { echo "$1" | su postgres -c "PGOPTIONS='-c client_min_messages=warning' psql -X -q -v ON_ERROR_STOP=1 -d ${2:-postgres}"; }

# password login over TCP on localhost (Debian's default pg_hba already asks scram/md5 for host)
HBA="$(su postgres -c "psql -qtAc 'SHOW hba_file'")"
if ! grep -Eq '^host +all +all +127\.0\.0\.1/32 +(scram-sha-256|md5)' "$HBA"; then
    echo "host all all 127.0.0.1/32 scram-sha-256" >> "$HBA"
    echo "host all all ::1/128 scram-sha-256" >> "$HBA"
    sql_postgres "SELECT pg_reload_conf()" >/dev/null
fi

# ---- role and database
if [ "$FRESH" = 1 ]; then
    sql_postgres "DROP DATABASE IF EXISTS chy WITH (FORCE)"
fi
sql_postgres "DO \$\$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'chy') THEN CREATE ROLE chy LOGIN PASSWORD 'chy';
  ELSE ALTER ROLE chy LOGIN PASSWORD 'chy'; END IF; END \$\$"
NEW=0
if [ -z "$(su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname = 'chy'\"")" ]; then
    sql_postgres "CREATE DATABASE chy OWNER chy"
    NEW=1
fi
sql_postgres "ALTER DATABASE chy SET search_path = public, kp_util, oracle, pg_catalog"
sql_postgres "CREATE EXTENSION IF NOT EXISTS orafce; CREATE EXTENSION IF NOT EXISTS pgcrypto;" chy

# ---- files: loaded through the local socket as postgres, the objects owned by role chy
# (load FILE [superuser] keeps postgres as owner, for what needs a superuser)
load() {
    local role="SET ROLE chy"
    [ "${2:-}" = superuser ] && role="SELECT 1"
    echo "loading ${1#"$ROOT"/}"
    su postgres -c "PGOPTIONS='-c check_function_bodies=off -c client_min_messages=warning' \
        psql -X -q -v ON_ERROR_STOP=1 -d chy -c '$role' -f -" < "$1" >/dev/null
}
# package files first (every db/*.sql but schema, routines and data), then the routines without package
PACKAGES=()
for f in "$DB"/*.sql; do
    case "$(basename "$f")" in schema.sql|routines.sql|data.sql) ;; *) PACKAGES+=("$f") ;; esac
done

if [ "$NEW" = 1 ]; then
    if [ -f "$ROOT/stubs/oracle_compat.sql" ]; then load "$ROOT/stubs/oracle_compat.sql" superuser; fi
    load "$DB/schema.sql"
fi
for f in "${PACKAGES[@]}"; do load "$f"; done
if [ -f "$DB/routines.sql" ]; then load "$DB/routines.sql"; fi
if [ "$NEW" = 1 ]; then load "$DB/data.sql"; fi
echo "database chy ready on localhost:5432 (user chy, password chy)"
