#!/usr/bin/env bash
# Installs and starts a local MariaDB server and loads the billingservice schema; safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -u root < billingservice.sql
