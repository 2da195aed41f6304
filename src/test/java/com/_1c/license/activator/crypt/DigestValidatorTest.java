/*
 * Checks DigestValidator against an RSA key pair made on the spot. An SHA256withRSA signature over
 * DigestValidator.toBytes of one request must verify for an equal request. It must fail, returning
 * false, for a request that differs only in the last name. A public key that cannot be read must
 * raise CryptException.
 */
package com._1c.license.activator.crypt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.Set;

import org.junit.Test;

/**
 * The key pair is made by this test for this test only; the module's own key stays hidden.
 */
public class DigestValidatorTest
{
	/**
	 * Only the last name varies; the fixed time and single cpu resource make two calls with the
	 * same name describe the same request.
	 */
	private static LicenseRequest request(String lastName)
	{
		return new LicenseRequest(new CustomerInfo(null, null, lastName, null, null, null, null, null, null, null,
			null, null, null, null), new Date(1000), new ComputerInfo(Set.of(new CompResource("cpu", "2"))));
	}

	@Test
	public void onlyTheSignedRequestPassesAndAnUnreadableKeyFails() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(DigestValidator.toBytes(request("Petrov")));
		String sign = Base64.getEncoder().encodeToString(signature.sign());
		// The validator takes the public key as Base64 of getEncoded, which for an RSA public key
		// is its X.509 encoding.
		DigestValidator validator = new DigestValidator(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));

		assertTrue(validator.validate(request("Petrov"), sign));
		assertFalse(validator.validate(request("Sidorov"), sign));
		// Both building the validator from an empty key and calling validate sit inside the
		// lambda, so CryptException from either one satisfies the check.
		assertThrows(CryptException.class, () -> new DigestValidator("").validate(request("Petrov"), sign));
	}
}
