package com.rsa.securidlib.ctf;

/**
 * The byte layout of a CTF record, field by field (CtfLayout sums these lengths into offsets).
 * <ul>
 * <li>Header, 0 to 5: 0 format byte (not read), 1 major version, 2 PIN-required flag, 3 binding hash
 * (SHA-256 of the salt and the bound device id's SHA-256), 4 password hash, 5 salt.</li>
 * <li>Then the 176-byte encrypted blob, whose plaintext is fields 6 to 18: 6 serial number
 * (zero-terminated), 7 seed, 8 format version, 9 mode, 10 OTP mode flag, 11 digits,
 * 12 PIN mode, 13 interval, 14 issue, 15 expiration and 16 creation time (big-endian
 * milliseconds), 17 device id type (second byte; 0 when not bound), 18 description.</li>
 * <li>Last, field 19: the HMAC-SHA256 of the header and the blob.</li>
 * </ul>
 */
interface CtfSource
{
	static final int[] FIELD_LENGTHS = {
		1, 1, 1, 32, 32, 16,
		16, 16, 1, 1, 1, 1, 1, 1, 8, 8, 8, 2, 96,
		32 };
}
