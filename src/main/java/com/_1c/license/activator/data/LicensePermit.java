package com._1c.license.activator.data;

/**
 * Лицензия: запрос, сведения о продукте и подпись Центра лицензирования.
 */
public final class LicensePermit
{
	private final LicenseRequest request;

	private final BoxInfo box;

	private final String sign;

	public LicensePermit(LicenseRequest request, BoxInfo box, String sign)
	{
		this.request = request;
		this.box = box;
		this.sign = sign;
	}

	public LicenseRequest getRequest()
	{
		return request;
	}

	public BoxInfo getBox()
	{
		return box;
	}

	/**
	 * @return подпись запроса в Base64
	 */
	public String getSign()
	{
		return sign;
	}
}
