<?php
// The gateway's service provider: its signed requests are taken as they come; the user's uid is the name it gets.
$metadata[getenv('SP_ENTITY')] = [
    'AssertionConsumerService' => getenv('SP_ACS'),
    'validate.authnrequest' => false,
    'NameIDFormat' => 'urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified',
    'simplesaml.nameidattribute' => 'uid',
];
