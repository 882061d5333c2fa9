package com.rsa.securidlib.crypto;

/**
 * Two bytes: the KDF type code, then the version (bits 7-6) and the tree type (bits 5-4) in the
 * high nibble. A missing tree type leaves its bits 0.
 */
class VersionTag {
    private final KdfType kdfType;
    private final int version;
    private final TreeType treeType;

    VersionTag(KdfType kdfType, int version, TreeType treeType) {
        this.kdfType = kdfType;
        this.version = version;
        this.treeType = treeType;
    }

    byte[] toBytes() {
        int tree = this.treeType == null ? 0 : this.treeType.code;
        return new byte[] {(byte) this.kdfType.code, (byte) (((this.version & 3) << 6) | ((tree & 3) << 4))};
    }
}
