#!/bin/sh
# Runs the server's command-line setup tool as RUNTIME_USER, which the installer sets. The tool
# itself belongs to the full server and is not part of this tree.
RUNTIME_USER="nobody"
echo "The setup tool is not part of this tree; it would run as $RUNTIME_USER."
exit 1
