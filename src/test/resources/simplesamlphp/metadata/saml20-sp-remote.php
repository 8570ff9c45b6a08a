<?php
// The gateway's service providers, the portal's and an OAuth2 client's: their signed requests are taken as they come;
// the user's uid is the name they get.
foreach (['PORTAL', 'CLIENT'] as $sp) {
    $metadata[getenv($sp . '_SP')] = [
        'AssertionConsumerService' => getenv($sp . '_ACS'),
        'validate.authnrequest' => false,
        'NameIDFormat' => 'urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified',
        'simplesaml.nameidattribute' => 'uid',
    ];
}
