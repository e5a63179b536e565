package com.lorvatix.mobile.cmbc;

import java.io.Serializable;

/**
 * The type Crypto helper util.
 */
public class CryptoHelperUtil implements Serializable {
    /**
     * The enum Symmetry type.
     */
    public enum SymmetryType {
        /**
         * Cryptokit symmetry alg type des cbc symmetry type.
         */
        CRYPTOKIT_SYMMETRY_ALG_TYPE_DES_CBC,
        /**
         * Cryptokit symmetry alg type 3 des cbc symmetry type.
         */
        CRYPTOKIT_SYMMETRY_ALG_TYPE_3DES_CBC,
        /**
         * Cryptokit symmetry alg type aes 128 cbc symmetry type.
         */
        CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_128_CBC,
        /**
         * Cryptokit symmetry alg type aes 256 cbc symmetry type.
         */
        CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_256_CBC,
        /**
         * Cryptokit symmetry alg type sm 4 cbc symmetry type.
         */
        CRYPTOKIT_SYMMETRY_ALG_TYPE_SM4_CBC,
        /**
         * Cryptokit symmetry alg type aes 128 ecb symmetry type.
         */
        CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_128_ECB,
        /**
         * Cryptokit symmetry alg type aes 256 ecb symmetry type.
         */
        CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_256_ECB
    }

    /**
     * BasicAlgorithmHelper sends ordinal() of these enums to native code. The position of each
     * constant selects the format or algorithm, so adding or reordering constants in SM2Type,
     * HashType or SymmetryType changes what native code receives.
     */
    public enum SM2Type{
        /**
         * Ordinals: C1C3C2 is 0, C1C2C3 is 1, CIPHER is 2.
         */
        CRYPTOKIT_SM2_TYPE_C1C3C2,
        CRYPTOKIT_SM2_TYPE_C1C2C3,
        CRYPTOKIT_SM2_TYPE_CIPHER,
    }

    /**
     * The enum Hash type.
     */
    public enum HashType{
        /**
         * Cryptokit hash type md5 hash type.
         */
        CRYPTOKIT_HASH_TYPE_MD5,
        /**
         * Cryptokit hash type sha 1 hash type.
         */
        CRYPTOKIT_HASH_TYPE_SHA1,
        /**
         * Cryptokit hash type sha 256 hash type.
         */
        CRYPTOKIT_HASH_TYPE_SHA256
    }
}
