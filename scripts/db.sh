#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing, starts it where it is stopped, and
# creates the database, the user and the properties table that the tests and the example use.
# Settings (the same names the Java side reads): DB_NAME, DB_USER, DB_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_NAME=${DB_NAME:-drabevex}
DB_USER=${DB_USER:-drabevex}
DB_PASSWORD=${DB_PASSWORD:-drabevex}

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe --user=mysql >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb -uroot <<SQL
create database if not exists \`$DB_NAME\` default charset utf8mb4;
create user if not exists '$DB_USER'@'127.0.0.1' identified by '$DB_PASSWORD';
create user if not exists '$DB_USER'@'localhost' identified by '$DB_PASSWORD';
grant all on \`$DB_NAME\`.* to '$DB_USER'@'127.0.0.1';
grant all on \`$DB_NAME\`.* to '$DB_USER'@'localhost';
SQL
mariadb -uroot "$DB_NAME" < src/main/resources/cz/drabevex/sql/properties.sql
