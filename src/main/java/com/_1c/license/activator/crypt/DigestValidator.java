/*
 * Checks that a Base64 signature matches a license request under a Base64 X.509 RSA public key.
 * validate rebuilds the signed bytes with toBytes and verifies them with SHA256withRSA. toBytes
 * writes the request time, the fourteen customer fields and the sorted computer resources to a
 * DataOutputStream. Decoding and key failures surface as CryptException, and write failures as
 * StreamException.
 */
package com._1c.license.activator.crypt;

import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * Проверяет подпись запроса лицензии (SHA256withRSA) открытым ключом Центра лицензирования.
 */
public final class DigestValidator
{
	/**
	 * Decoded again on every validate call, so the constructor accepts any string and a malformed
	 * key shows up only when a signature is checked.
	 */
	private final String publicKey;

	/**
	 * @param publicKey открытый ключ RSA в Base64 (X.509)
	 */
	public DigestValidator(String publicKey)
	{
		this.publicKey = publicKey;
	}

	/**
	 * @param request подписанный запрос
	 * @param sign подпись в Base64
	 * @return true, если подпись принадлежит запросу
	 * @throws CryptException если ключ или подпись не читаются
	 */
	public boolean validate(LicenseRequest request, String sign) throws CryptException, StreamException
	{
		// A missing signature counts as a mismatch rather than an error, and the key is not parsed
		// at all.
		if (sign == null)
			return false;
		try
		{
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
			signature.update(toBytes(request));
			// A readable signature that does not match returns false. Undecodable Base64, or a
			// signature the RSA verifier cannot read, ends in the catch below instead.
			return signature.verify(Base64.getDecoder().decode(sign));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new CryptException("Cannot check the license signature", e);
		}
	}

	/**
	 * Подписываемые данные запроса: время, сведения о владельце и ресурсы компьютера по порядку.
	 */
	static byte[] toBytes(LicenseRequest request) throws StreamException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes))
		{
			// The time goes first as epoch milliseconds in eight big-endian bytes, the same long
			// that ActivateLifecycle stores under the time key.
			out.writeLong(request.getTime().getTime());
			CustomerInfo customer = request.getCustomer();
			// A null field is written as the empty string, so a missing field and an empty one
			// give the same bytes. writeUTF prefixes each value with its two-byte length and
			// throws an IOException when the encoded value exceeds 65535 bytes.
			for (String value : new String[] {customer.getFirstName(), customer.getMiddleName(), customer.getLastName(),
				customer.getEmail(), customer.getEnterprise(), customer.getCountry(), customer.getZipCode(),
				customer.getState(), customer.getArea(), customer.getTown(), customer.getStreet(), customer.getHouse(),
				customer.getBuilding(), customer.getRoom()})
				out.writeUTF(value == null ? "" : value);
			// The copy is needed because the request's set is unmodifiable. Sorting by name, then
			// value, makes the bytes independent of set iteration order: {os=LINUX, cpu=8} is
			// always written as cpu, 8, os, LINUX. Names and values must be non-null for the
			// comparator and writeUTF.
			List<CompResource> resources = new ArrayList<>(request.getComputer().getResources());
			resources.sort(Comparator.comparing(CompResource::getName).thenComparing(CompResource::getValue));
			for (CompResource resource : resources)
			{
				out.writeUTF(resource.getName());
				out.writeUTF(resource.getValue());
			}
		}
		catch (IOException e)
		{
			throw new StreamException("Cannot write the license request", e);
		}
		return bytes.toByteArray();
	}
}
