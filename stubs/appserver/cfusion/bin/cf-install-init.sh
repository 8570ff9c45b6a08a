#!/bin/sh
# Makes the server start at boot: links sysinit, the installer's copy of the coldfusion script
# in this folder, into the init folder, /etc/init.d unless CF_INIT_DIR names another.
# Exit values: 0 done, 1 failed, 2 wrong use or no init folder.
INIT_DIR=${CF_INIT_DIR:-/etc/init.d}
LINK=$INIT_DIR/appserver
BIN_DIR=$(cd "$(dirname "$0")" && pwd)

case "$1" in
install)
	[ -d "$INIT_DIR" ] || { echo "There is no init folder $INIT_DIR."; exit 2; }
	ln -sf "$BIN_DIR/sysinit" "$LINK" || exit 1
	echo "Linked $LINK to $BIN_DIR/sysinit." ;;
uninstall)
	rm -f "$LINK" || exit 1
	echo "Removed $LINK." ;;
*)
	echo "Usage: $0 install|uninstall"
	exit 2 ;;
esac
