#!/usr/bin/env bash
# Installs what the build needs (run once, as root): aapt and the framework resources it links against.
set -e
apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip
