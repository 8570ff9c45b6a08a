<?php
// A SAML identity provider for the tests (Debian's simplesamlphp, run by the test with "php -S"): its address, its state
// folder (key pair, sessions, log) and the service provider it answers come from the environment the test gives it.
$config = [
    'baseurlpath' => getenv('IDP_URL'),
    'certdir' => getenv('IDP_STATE') . '/',
    'metadatadir' => __DIR__ . '/metadata/',
    'tempdir' => getenv('IDP_STATE') . '/',
    'loggingdir' => getenv('IDP_STATE') . '/',
    'logging.handler' => 'file',
    'technicalcontact_email' => 'nobody@localhost',
    'secretsalt' => 'gateway-test-identity-provider',
    'auth.adminpassword' => bin2hex(random_bytes(8)),
    'enable.saml20-idp' => true,
    'module.enable' => ['exampleauth' => true],
    'session.phpsession.savepath' => getenv('IDP_STATE'),
    'metadata.sources' => [['type' => 'flatfile']],
];
