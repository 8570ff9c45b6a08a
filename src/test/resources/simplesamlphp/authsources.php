<?php
$config = [
    'admin' => ['core:AdminPassword'],
    'users' => ['exampleauth:UserPass', getenv('IDP_USER') . ':secret' => ['uid' => [getenv('IDP_USER')], 'role' => ['reader']]],
];
