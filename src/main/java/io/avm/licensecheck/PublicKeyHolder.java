package io.avm.licensecheck;

final class PublicKeyHolder {
    /** The licence vendor's public key (Base64 X.509), which these sources lack: left blank. */
    static final String publicKey = "";

    private PublicKeyHolder() {}
}
