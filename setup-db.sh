#!/usr/bin/env bash
# Creates the database taticas and the account taticas that model.BaseDAO names, with the
# password that it holds, and loads the schema there. Safe to run again: it drops nothing.
set -eu
cd "$(dirname "$0")"
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS taticas CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'taticas'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
CREATE USER IF NOT EXISTS 'taticas'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL ON taticas.* TO 'taticas'@'localhost', 'taticas'@'127.0.0.1';
SQL
mariadb -u root taticas < src/main/resources/schema.sql
