/*
 * Stand-in for the JkWorkersFileReload directive of the maker's own mod_jk build, which no
 * registry serves: the connector installer always writes it into mod_jk.conf, and the stock
 * mod_jk (Debian libapache2-mod-jk) does not know it, so Apache would refuse the configuration.
 * This module declares only that directive. It checks that the interval is a number of seconds
 * and keeps it; workers.properties is read again when Apache restarts.
 * Built with apxs (Debian apache2-dev) in the package phase: target/apache/.libs/mod_jk_reload.so
 */
#include "httpd.h"
#include "http_config.h"

#include <stdlib.h>

module AP_MODULE_DECLARE_DATA jk_reload_module;

typedef struct {
    long interval;
} jk_reload_config;

static void *create_server_config(apr_pool_t *p, server_rec *s)
{
    jk_reload_config *conf = apr_pcalloc(p, sizeof(jk_reload_config));
    return conf;
}

static const char *set_reload(cmd_parms *cmd, void *dummy, const char *arg)
{
    jk_reload_config *conf = ap_get_module_config(cmd->server->module_config, &jk_reload_module);
    char *end;
    long interval = strtol(arg, &end, 10);

    if (*arg == '\0' || *end != '\0' || interval < 0) {
        return "JkWorkersFileReload takes a number of seconds";
    }
    conf->interval = interval;
    return NULL;
}

static const command_rec jk_reload_cmds[] = {
    AP_INIT_TAKE1("JkWorkersFileReload", set_reload, NULL, RSRC_CONF,
                  "Interval in seconds at which workers.properties is read again"),
    { NULL }
};

module AP_MODULE_DECLARE_DATA jk_reload_module = {
    STANDARD20_MODULE_STUFF,
    NULL,
    NULL,
    create_server_config,
    NULL,
    jk_reload_cmds,
    NULL
};
