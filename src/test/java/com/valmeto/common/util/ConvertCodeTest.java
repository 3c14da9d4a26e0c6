/*
 * Covers four utilities on ConvertCode. The first is a symmetric encoder and decoder that
 * setConvertCode prepares. The second is an RSA key pair from setSecuredKey whose private key
 * decrypts hex ciphertext. The last two are a character-code encoding and hex parsing. The RSA
 * test rebuilds the public key from the hex modulus and exponent that setSecuredKey returns,
 * encrypts here with it as a browser form would, and hands the ciphertext back for decryption.
 */
package com.valmeto.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/** Codes: AES round trip, RSA secured values, character codes and hex. */
class ConvertCodeTest {

	private final ConvertCode code = new ConvertCode();

	@Test
	void encoderAndDecoderRoundTrip() throws Exception {
		// setConvertCode is called before any encoding, here and in VDbTest.
		code.setConvertCode();
		String encoded = code.getEncoder("{\"databaseType\":\"h2\"}");
		assertNotEquals("{\"databaseType\":\"h2\"}", encoded);
		assertEquals("{\"databaseType\":\"h2\"}", code.getDecoder(encoded));
	}

	@Test
	void securedValuesAreDecryptedWithThePrivateKey() throws Exception {
		// The map holds the private key object and the public modulus and exponent as hex strings.
		Map<String, Object> keys = code.setSecuredKey();
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger((String) keys.get("publicKeyModulus"), 16), new BigInteger((String) keys.get("publicKeyExponent"), 16)));
		Object privateKey = keys.get("privateKey");

		// The two-string form returns the plain values under managerId and managerPw; non-ASCII
		// text survives because the bytes are UTF-8.
		Map<String, String> secured = code.getSecuredKey(privateKey, encrypt(publicKey, "id"), encrypt(publicKey, "비밀"));
		assertEquals("id", secured.get("managerId"));
		assertEquals("비밀", secured.get("managerPw"));

		Map<String, String> params = new HashMap<String, String>();
		params.put("a", encrypt(publicKey, "1"));
		params.put("b", encrypt(publicKey, "2"));
		// The map form decrypts the listed names and returns them under the same names.
		Map<String, String> both = code.getSecuredKey(privateKey, params, new String[] {"a", "b"});
		assertEquals("1", both.get("a"));
		assertEquals("2", both.get("b"));

		// A null private key gives null in both forms instead of throwing.
		assertNull(code.getSecuredKey(null, "00", "00"));
		assertNull(code.getSecuredKey(null, params, new String[] {"a"}));
	}

	@Test
	void characterCodesUseEachSeparator() {
		// Each character becomes its decimal code point followed by the separator, and an empty
		// separator means "-": A=65, B=66 and 가=44032.
		assertEquals("65-66-44032-", code.getUniEncode("AB가", ""));
		assertEquals("65z66z", code.getUniEncode("AB", "z"));
		assertEquals("AB가", code.uniDecoder("65-66-44032-"));
		assertEquals("AB", code.uniDecoder("65z66z"));
		// The decoder finds the separator on its own, so "-", "z" and ":" all work, and input
		// without codes comes back unchanged.
		assertEquals("AB", code.uniDecoder("65:66:"));
		assertEquals("plain", code.uniDecoder("plain"));
		assertEquals("", code.uniDecoder(""));
	}

	@Test
	void hexToBytes() {
		// Two hex digits make one byte, so 0a is 10 and ff is -1 as a signed byte; an odd length
		// or null gives an empty array.
		assertArrayEquals(new byte[] {10, -1}, ConvertCode.hexToByteArray("0aff"));
		assertArrayEquals(new byte[0], ConvertCode.hexToByteArray("abc"));
		assertArrayEquals(new byte[0], ConvertCode.hexToByteArray(null));
	}

	private static String encrypt(PublicKey publicKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// Left-pads to 512 hex digits (256 bytes) so that leading zero bytes dropped by BigInteger
		// are restored.
		return String.format("%0512x", new BigInteger(1, cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
	}
}
