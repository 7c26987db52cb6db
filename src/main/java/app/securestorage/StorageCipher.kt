package app.securestorage

interface StorageCipher {
    @Throws(Exception::class)
    fun encrypt(input: ByteArray): ByteArray

    @Throws(Exception::class)
    fun decrypt(input: ByteArray): ByteArray
}
